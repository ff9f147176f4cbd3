/*
 * Runs the consent dialog under Robolectric and checks what reaches ConsentModeListener and what
 * Analytics keeps afterwards. The listener stores the last result and status list in fields, and
 * tests reset these to null before a call they expect to report. Dialogs run on the main looper,
 * so each step idles it before looking up ShadowAlertDialog's latest dialog.
 */
package com.galvivo

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.ViewGroup
import android.widget.CheckBox
import com.galvivo.Analytics.ConsentMode
import com.galvivo.Analytics.ConsentMode.ConsentStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    private var result: ResultAPI? = null
    private var statuses: List<ConsentStatus?>? = null
    private val listener = object : Analytics.ConsentModeListener {
        override fun onConsentModeDismissed(result: ResultAPI?, statusList: List<ConsentStatus?>?) {
            this@ConsentTest.result = result
            statuses = statusList
        }
    }

    @Before
    fun start() {
        TestHost.start()
    }

    /**
     * Builds a mode with a single Airbridge form. A retentionPeriod of 0 lets a kept answer expire
     * almost at once, while 12 keeps it valid for the rest of the test.
     */
    private fun consentMode(retentionPeriod: Int) = ConsentMode.Builder().apply {
        addConsentForm(ConsentMode.ConsentForm("Airbridge").apply {
            this.retentionPeriod = retentionPeriod
            dataUsageTitle = "Data usage"
            personalizationTitle = "Personalized ads"
        })
    }.build()

    /** Ticks the data-usage box of the shown dialog, leaves personalization, and presses the button. */
    private fun answerDialog(button: Int): AlertDialog {
        // Idling first lets the posted dialog appear. Idling again after the click lets the
        // dismissal reach the listener.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val boxes = shadowOf(dialog).view as ViewGroup
        (boxes.getChildAt(0) as CheckBox).isChecked = true
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    @Test
    fun confirmedChoicesAreHandedOnKeptAndApplied() {
        Analytics.showConsentMode(consentMode(12), listener)
        answerDialog(DialogInterface.BUTTON_POSITIVE)

        assertTrue(result!!.isSuccess)
        val status = statuses!!.single()!!
        assertTrue(status.isGrantedDataUsage())
        assertFalse(status.isGrantedPersonalization())
        // Ticking only the data-usage box gives three granted consent types and one denied type.
        // Airbridge also receives adUserData=1 as a device alias.
        assertEquals(mapOf("ad_storage" to "granted", "ad_user_data" to "granted", "analytics_storage" to "granted", "ad_personalization" to "denied"),
            Analytics.getConsent("Airbridge"))
        TestHost.awaitLog("Airbridge", "setDeviceAlias adUserData=1")

        // While the kept status is unexpired, showConsentModeIfRequire(false, ...) must show no
        // new dialog. It must report success at once and hand back the kept status with the same
        // expiry date.
        val shown = ShadowAlertDialog.getLatestAlertDialog()
        result = null
        Analytics.showConsentModeIfRequire(false, consentMode(12), listener)
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(result!!.isSuccess)
        assertEquals(status.expiredDate, statuses!!.single()!!.expiredDate)
    }

    @Test
    fun ifRequireShowsTheDialogOnceAKeptStatusExpired() {
        Analytics.showConsentMode(consentMode(0), listener)
        val answered = answerDialog(DialogInterface.BUTTON_POSITIVE)
        // Lets the zero-month status expire before the next check.
        Thread.sleep(5)

        Analytics.showConsentModeIfRequire(true, consentMode(0), listener)
        shadowOf(Looper.getMainLooper()).idle()
        assertSame("outside the EEA, checkCmp shows nothing", answered, ShadowAlertDialog.getLatestAlertDialog())

        // With false as the first argument, the expired status brings up a new dialog.
        Analytics.showConsentModeIfRequire(false, consentMode(0), listener)
        shadowOf(Looper.getMainLooper()).idle()
        assertNotSame(answered, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun cancelAndMissingConsentModeFail() {
        // A null mode fails at once, before any dialog is shown.
        Analytics.showConsentMode(null, listener)
        assertFalse(result!!.isSuccess)

        result = null
        Analytics.showConsentMode(consentMode(12), listener)
        answerDialog(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(result!!.isSuccess)
        // Cancelling hands on no status list and keeps no consent.
        assertNull(statuses)
        assertEquals(emptyMap<String, String>(), Analytics.getConsent("Airbridge"))
    }
}
