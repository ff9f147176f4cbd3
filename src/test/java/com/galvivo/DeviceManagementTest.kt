/*
 * Exercises DeviceManagement against a StubServer that each test points
 * Configuration.deviceServerUrl at and closes afterwards. checkDevice and show report through a
 * callback that puts results on a blocking queue. awaitResult polls that queue while idling the
 * main looper, because the calls post dialogs there. Tests check the accounts the server keeps,
 * the device list dialog, and the subscription guide, which is shown once per user.
 */
package com.galvivo

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import com.galvivo.authv4.devicemanagement.DeviceManagement
import com.galvivo.core.Configuration
import com.galvivo.standalone.HiveLifecycle.HiveAccount
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.StubServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DeviceManagementTest {
    private val server = StubServer()
    private lateinit var activity: Activity
    /**
     * A blocking queue lets the test poll with a timeout while results arrive.
     */
    private val results = LinkedBlockingQueue<ResultAPI>()

    @Before
    fun start() {
        activity = TestHost.start()
        Configuration.deviceServerUrl = server.url + "/device"
    }

    @After
    fun stop() = server.close()

    /** Waits for the listener, letting the main looper run the dialogs posted meanwhile. */
    private fun awaitResult(): ResultAPI {
        // Runs up to 100 rounds of 100 ms, about ten seconds, before failing.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            results.poll(100, TimeUnit.MILLISECONDS)?.let { return it }
        }
        throw AssertionError("no result")
    }

    private fun checkDevice(account: HiveAccount?, disableSubscriptionGuide: Boolean = true): ResultAPI {
        DeviceManagement.checkDevice(activity, account, disableSubscriptionGuide, "82", "1012345678", "signature") { results.add(it) }
        // Idles once more after the result, so dialogs posted along with it, such as the guide,
        // are showing before the test looks.
        return awaitResult().also { shadowOf(Looper.getMainLooper()).idle() }
    }

    @Test
    fun checkDeviceRegistersThisDevice() {
        assertTrue(checkDevice(HiveAccount("7", "session")).isSuccess)

        val account = server.accounts["7"]!!
        assertEquals("1012345678", account.getString("phone_number"))
        assertEquals(DeviceManagement.key, account.getJSONArray("devices").getJSONObject(0).getString("device_key"))
    }

    @Test
    fun checkDeviceNeedsSignInAndASession() {
        // A null vid fails as AuthV4NeedSignIn. A blank session ends as ResponseFail. Neither call
        // may leave an account on the server.
        assertEquals(ResultAPI.Code.AuthV4NeedSignIn, checkDevice(HiveAccount(null, "session")).code)
        assertEquals(ResultAPI.Code.ResponseFail, checkDevice(HiveAccount("7", " ")).code)
        assertTrue(server.accounts.isEmpty())
    }

    @Test
    fun showListsTheDevicesWithThisOneMarkedAndHandsOnTheScreensResult() {
        // Seeds the account with one other device dated 0. The list shows it first as 1970-01-01,
        // ahead of this device's own entry.
        server.accounts["7"] = JSONObject().put("devices", JSONArray()
            .put(JSONObject().put("device_key", "0".repeat(64)).put("model", "Other phone").put("last_date", 0L)))

        DeviceManagement.show(activity, HiveAccount("7", "session"), false) { results.add(it) }
        var dialog: AlertDialog? = null
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            // Sleeps 100 ms between rounds until a dialog exists. return@repeat ends only the
            // current round, so later rounds just idle again.
            dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog? ?: return@repeat Thread.sleep(100)
        }
        val items = (0 until dialog!!.listView.adapter.count).map { dialog!!.listView.adapter.getItem(it).toString() }

        assertEquals("Other phone\n1970-01-01", items[0])
        assertTrue(items[1], items[1].contains("(this device)"))
        // No result may arrive until the dialog's button is pressed.
        assertNull(results.peek())
        dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(awaitResult().isSuccess)
        assertFalse("show() shows no guide", DeviceManagement.isSubscriptionGuideDoneUser("7"))
    }

    @Test
    fun guideShowsOncePerUserAndNotWhenDisabled() {
        // With the guide disabled, no dialog may appear. Once enabled, the guide shows once per
        // vid: a second check leaves the same latest dialog, and another vid is not marked as
        // done.
        checkDevice(HiveAccount("11", "session"), disableSubscriptionGuide = true)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        checkDevice(HiveAccount("11", "session"), disableSubscriptionGuide = false)
        val guide = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(com.galvivo.authv4.devicemanagement.R.string.hive_device_management_subscription_guide),
            shadowOf(guide).message)

        checkDevice(HiveAccount("11", "session"), disableSubscriptionGuide = false)
        assertSame(guide, ShadowAlertDialog.getLatestAlertDialog())
        assertFalse(DeviceManagement.isSubscriptionGuideDoneUser("1"))
    }
}
