/*
 * Builds a read-only list dialog on the UI thread; each row shows the model, a this-device mark
 * when verifyKey accepts its key, and the last date. Tapping a row does nothing and OK only closes
 * the dialog. Every dismissal reports mgtCount with a success result.
 */
package com.galvivo.authv4.devicemanagement.serviceflow

import android.app.Activity
import android.app.AlertDialog
import com.galvivo.ResultAPI
import com.galvivo.authv4.devicemanagement.DeviceManagement
import com.galvivo.authv4.devicemanagement.R
import com.galvivo.authv4.devicemanagement.ui.model.DeviceInfo
import com.galvivo.standalone.HiveLifecycle.HiveAccount
import java.util.Date

/**
 * The device list of an account, this device marked; reports to the listener when it closes.
 */
internal class C1_DeviceManagementInfo(
    private val activity: Activity,
    private val account: HiveAccount,
    private val phoneCode: String?,
    private val phoneNumber: String?,
    private val deviceList: List<DeviceInfo>,
    private val mgtCount: Int,
    private val listener: (Int, ResultAPI) -> Unit
) {
    fun start() {
        activity.runOnUiThread {
            val dateFormat = DeviceManagement.getHiveLocaleDateFormat(activity)
            val thisDevice = activity.getString(R.string.hive_device_management_this_device)
            // A model "X1" whose key verifyKey accepts gives "X1 (<this-device label>)" over the
            // formatted lastDate.
            val items = deviceList.map {
                val mark = if (DeviceManagement.verifyKey(it.deviceKey)) " ($thisDevice)" else ""
                "${it.model}$mark\n${dateFormat.format(Date(it.lastDate))}"
            }
            // The phone is added to the title only when phoneNumber is not blank; code "1" and
            // number "5550100" give " +1 5550100".
            val phone = if (phoneNumber.isNullOrBlank()) "" else " +$phoneCode $phoneNumber"
            // The dismiss listener fires for OK and for any other dismissal alike, so the listener
            // always gets a success result.
            AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.hive_device_management_title) + phone)
                .setItems(items.toTypedArray(), null)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener { listener(mgtCount, ResultAPI()) }
                .show()
        }
    }
}
