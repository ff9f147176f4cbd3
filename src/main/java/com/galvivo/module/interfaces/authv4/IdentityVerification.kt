/*
 * Defines a module contract that takes an activity and URL, then reports an API result together
 * with an Identity record through a callback.
 */
package com.galvivo.module.interfaces.authv4

import android.app.Activity
import com.galvivo.ResultAPI
import com.galvivo.core.Scheme
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

/**
 * Implementers inherit the module name from this default getter unless they override it.
 */
interface IdentityVerification : HiveModule {
    override val hiveModuleName: String
        get() = HiveModuleName.authV4_Identity_Verification

    fun show(activity: Activity, authUrl: String, listener: (hiveResult: ResultAPI, identity: Identity) -> Unit)

    /**
     * Only resultCode is required; all other fields default to null.
     */
    data class Identity(
        val resultCode: Int,
        val resultMsg: String? = null,
        val scheme: Scheme? = null,
        val phoneNumber: String? = null,
        val phoneCode: String? = null,
        val birymd: String? = null,
        val signature: String? = null,
        val signatureResultCode: String? = null
    )
}
