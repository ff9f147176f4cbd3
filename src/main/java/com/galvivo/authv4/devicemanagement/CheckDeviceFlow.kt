/*
 * Runs the device request synchronously, so it must be called off the Android main thread. It may
 * then post a guide dialog to the UI thread, and it calls the listener on the calling thread with
 * the result, response, device list and getMgtCount().
 */
package com.galvivo.authv4.devicemanagement

import android.app.Activity
import android.app.AlertDialog
import com.galvivo.ResultAPI
import com.galvivo.authv4.devicemanagement.ui.model.DeviceInfo
import com.galvivo.protocol.authv4.DeviceGet
import com.galvivo.standalone.HiveLifecycle.HiveAccount

/**
 * Asks the device server; on success, shows the subscription guide once per user when the metadata
 * turns device management on, the call is not show() and the guide is not disabled.
 */
internal fun checkDeviceFlow(
    account: HiveAccount,
    activity: Activity,
    signature: String?,
    disableSubscriptionGuide: Boolean,
    isShowApi: Boolean,
    phoneCode: String?,
    phoneNumber: String?,
    listener: (ResultAPI, DeviceGet.DeviceGetResponse?, List<DeviceInfo>?, Int) -> Unit
) {
    // A missing vid or vidSession is sent as an empty string rather than stopping the call here.
    val (result, response) = DeviceGet(account.vid ?: "", account.vidSession ?: "", DeviceManagement.key, phoneCode, phoneNumber, signature).request()
    // Any failure, whether network or non-200, still reports getMgtCount() but gives no response
    // or devices.
    if (response == null) {
        listener(result, null, null, DeviceManagement.getMgtCount())
        return
    }
    // getMgtFlag() is compared with true, so a null flag counts as off.
    if (DeviceManagement.getMgtFlag() == true && !isShowApi && !disableSubscriptionGuide &&
        !DeviceManagement.isSubscriptionGuideDoneUser(account.vid)) {
        activity.runOnUiThread {
            AlertDialog.Builder(activity)
                .setMessage(R.string.hive_device_management_subscription_guide)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
        // The user is marked right after the dialog is posted, without waiting for OK.
        DeviceManagement.joinSubscriptionGuideDoneUser(account.vid)
    }
    listener(result, response, response.deviceList, DeviceManagement.getMgtCount())
}
