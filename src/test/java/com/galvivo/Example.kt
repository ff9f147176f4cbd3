/*
 * Jobs run in one sequence: the version log, an event, the consent dialog answered with its
 * positive button, a queued analytics log, and a device check whose callback prints the account
 * the server stored.
 */
package com.galvivo

import com.galvivo.Analytics.ConsentMode
import com.galvivo.authv4.SdkVersionLogger
import com.galvivo.authv4.devicemanagement.DeviceManagement
import com.galvivo.standalone.HiveLifecycle.HiveAccount
import android.content.DialogInterface
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import stubs.StubServer

/**
 * The example, not a test (the test run skips it): starts the host with an activity, calls the
 * library once per job, and prints the log lines that show the results. The config's server URLs
 * point at the stand-in started here.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() = StubServer(8765).use { server ->
        val activity = TestHost.start()

        SdkVersionLogger().invoke()
        Analytics.sendEvent("level_up")
        val consentMode = ConsentMode.Builder().apply {
            addConsentForm(ConsentMode.ConsentForm("Adjust").apply { retentionPeriod = 12; dataUsageTitle = "Data usage" })
        }.build()
        Analytics.showConsentModeIfRequire(false, consentMode, object : Analytics.ConsentModeListener {
            override fun onConsentModeDismissed(result: ResultAPI?, statusList: List<ConsentMode.ConsentStatus?>?) {
                println("consent: $result $statusList")
            }
        })
        // The dialog exists only after the main looper runs. The looper is idled before the button
        // is looked up, and again so the dismissal reaches the listener.
        shadowOf(Looper.getMainLooper()).idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        Analytics.sendAnalyticsLog(mapOf("event" to "example"))
        // The session is not blank, so the server registers this device under vid 1001.
        DeviceManagement.checkDevice(activity, HiveAccount("1001", "example-session"), true, "82", "1012345678", null) {
            println("checkDevice: $it, devices on the server: ${server.accounts["1001"]}")
        }

        // Gives the background sends three seconds before the counts and logs are printed.
        Thread.sleep(3000)
        println("remainAnalyticsLogCount: ${Analytics.remainAnalyticsLogCount}, server logs: ${server.logs}")
        // Keeps only the Airbridge lines and the lines holding "Hive SDK" or "Added package".
        ShadowLog.getLogs().filter { it.tag == "Airbridge" || "Hive SDK" in it.msg || "Added package" in it.msg }
            .forEach { println("${it.tag}: ${it.msg}") }
    }
}
