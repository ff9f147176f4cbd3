/*
 * Checks that logs given to Analytics reach the log server through a queue whose size
 * remainAnalyticsLogCount reports. Sent logs leave the queue. Logs that fail stay queued and go
 * out in their original order with the next send once a server answers. Empty logs are refused.
 * Each test points Configuration.analyticsLogUrl at a StubServer before it sends anything.
 */
package com.galvivo

import com.galvivo.core.Configuration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class AnalyticsLogTest {
    @Before
    fun start() {
        TestHost.start()
    }

    /**
     * Polls every 100 ms for up to ten seconds until the queue drains, then asserts that it is
     * empty, so a stuck queue fails the test instead of passing silently.
     */
    private fun awaitAllSent() {
        repeat(100) {
            if (Analytics.remainAnalyticsLogCount == 0) return
            Thread.sleep(100)
        }
        assertEquals(0, Analytics.remainAnalyticsLogCount)
    }

    @Test
    fun logsReachTheServerAndLeaveTheQueue() = StubServer().use { server ->
        Configuration.analyticsLogUrl = server.url + "/log"

        assertTrue(Analytics.sendAnalyticsLog(mapOf("event" to "login", "level" to 3)))
        assertTrue(Analytics.sendAnalyticsLog(JSONObject().put("event", "logout")))
        Analytics.sendUserEntryFunnelsLogs("300", "tutorial")

        awaitAllSent()
        // The funnel log has no event field, so optString gives an empty string for it. The order
        // of events shows that the queue keeps the order in which logs were sent.
        assertEquals(listOf("login", "logout", ""), server.logs.map { it.optString("event") })
        assertEquals(3, server.logs[0].getInt("level"))
        assertEquals("300", server.logs[2].getString("funnelTrack"))
        assertEquals("tutorial", server.logs[2].getString("optionTag"))
    }

    @Test
    fun logsStayQueuedWhileTheServerIsDown() {
        // The server is closed as soon as its URL is read, so that port refuses connections and
        // the send fails.
        Configuration.analyticsLogUrl = StubServer().use { it.url } + "/log"

        assertTrue(Analytics.sendAnalyticsLog(mapOf("event" to "offline")))
        TestHost.awaitLog("Hive", "analytics log not sent")
        assertEquals(1, Analytics.remainAnalyticsLogCount)

        StubServer().use { server ->
            Configuration.analyticsLogUrl = server.url + "/log"
            Analytics.sendAnalyticsLog(mapOf("event" to "online"))
            awaitAllSent()
            assertEquals(listOf("offline", "online"), server.logs.map { it.getString("event") })
        }
    }

    @Test
    fun emptyLogIsRefused() {
        assertFalse(Analytics.sendAnalyticsLog(emptyMap()))
        assertFalse(Analytics.sendAnalyticsLog(JSONObject()))
        assertEquals(0, Analytics.remainAnalyticsLogCount)
    }
}
