/*
 * A module contract that fixes its registry name and offers two device calls that report through a
 * ResultAPI callback. checkDevice takes a nullable account plus optional phone and signature,
 * while show requires an account.
 */
package com.galvivo.module.interfaces.authv4

import android.app.Activity
import com.galvivo.ResultAPI
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName
import com.galvivo.standalone.HiveLifecycle.HiveAccount

interface DeviceManagement : HiveModule {
    override val hiveModuleName: String
        get() = HiveModuleName.authV4_Device_Management

    fun checkDevice(activity: Activity, account: HiveAccount?, disableSubscriptionGuide: Boolean, phoneCode: String?, phoneNumber: String?, signature: String?, listener: (ResultAPI) -> Unit)

    fun show(activity: Activity, account: HiveAccount, disableSubscriptionGuide: Boolean, listener: (ResultAPI) -> Unit)
}
