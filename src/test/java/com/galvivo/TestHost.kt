/*
 * The startup reset and the offline switch come before the provider runs, so the initializers run
 * again for this test's application and Adjust sends nothing.
 */
package com.galvivo

import android.Manifest
import android.app.Activity
import androidx.startup.AppInitializer
import com.adjust.sdk.Adjust
import androidx.startup.InitializationProvider
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Starts the host as an app would: the manifest's initializers, then an activity.
 */
object TestHost {
    fun start(): Activity {
        // androidx.startup keeps its initializers for the JVM; each test has a new application.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET)
        // Adjust queues what it tracks but sends nothing off this machine.
        Adjust.switchToOfflineMode()
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // setup() takes the activity through create, start and resume before returning it.
        return Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** Waits up to ten seconds for a log line of the tag that holds the text. */
    fun awaitLog(tag: String, text: String): String {
        repeat(100) {
            ShadowLog.getLogsForTag(tag).firstOrNull { text in it.msg }?.let { return it.msg }
            Thread.sleep(100)
        }
        // fail always throws, so the return below is never reached. It is needed only because fail
        // is declared void.
        fail("no $tag log with '$text' in ${ShadowLog.getLogsForTag(tag).map { it.msg }}")
        return ""
    }
}
