/*
 * Runs device-management checks, an optional device-info screen flow, a per-device key, and
 * persisted guide flags. checkDevice and show both go through innerCheckDevice. It rejects
 * accounts lacking vid or vidSession and otherwise runs checkDeviceFlow on an IO coroutine. show
 * starts C1_DeviceManagementInfo only when that check succeeds with a non-empty device list. The
 * key is built once per process from Build.FINGERPRINT and a UUID stored in "hivedevicemgt.dat",
 * and verifyKey and removeKey act on the same material. Guide state lives in Property.INSTANCE and
 * is written out after each change.
 */
package com.galvivo.authv4.devicemanagement

import android.app.Activity
import android.content.Context
import android.os.Build

import com.galvivo.Logger
import com.galvivo.ResultAPI
import com.galvivo.authv4.devicemanagement.serviceflow.C1_DeviceManagementInfo
import com.galvivo.authv4.devicemanagement.ui.model.DeviceInfo
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.core.Crypto
import com.galvivo.core.PropertyManager
import com.galvivo.core.StringUtil
import com.galvivo.module.ModuleCheckName
import com.galvivo.protocol.authv4.DeviceGet
import com.galvivo.standalone.HiveLifecycle.HiveAccount

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object DeviceManagement : com.galvivo.module.interfaces.authv4.DeviceManagement {
    internal var mySeq: String? = null

    private const val DEVICE_MGT_FLAG = "authv4.device_mgt_flag"

    private const val DEVICE_MGT_APP_VERSION = "authv4.device_mgt_app_version"

    private const val DEVICE_MGT_SUBSCRIPTION_GUIDE_DONE = "authv4.device_mgt_subscription_guide_done"

    /**
     * Device 확인 API
     */
    override fun checkDevice(activity: Activity, account: HiveAccount?, disableSubscriptionGuide: Boolean, phoneCode: String?, phoneNumber: String?, signature: String?, listener: (ResultAPI) -> Unit) {
        // Passes isShowApi as false and drops the response, device list and count, so this caller
        // sees only the ResultAPI.
        innerCheckDevice(activity, account, false, disableSubscriptionGuide, phoneCode, phoneNumber, signature) { ret, _, _, _ ->
            listener(ret)
        }
    }

    /**
     * @param isShowApi show 에서 호출 여부
     * @param listener (ResultApi, DeviceGetResponse, DeviceList, Int)
     */
    private fun innerCheckDevice(activity: Activity, account: HiveAccount?, isShowApi: Boolean, disableSubscriptionGuide: Boolean, phoneCode: String? = null, phoneNumber: String? = null, signature: String? = null, listener: (ResultAPI, DeviceGet.DeviceGetResponse?, List<DeviceInfo>?, Int) -> Unit) {
        Logger.i("[DeviceManagement] CheckDevice ${account}\nsignature: $signature")

        val vid = account?.vid
        val vidSession = account?.vidSession
        if (vid == null || vidSession == null) {
            // In this branch the listener runs synchronously on the calling thread before any
            // coroutine starts, with a null response and list and a count of 1.
            listener(ResultAPI(-1, ResultAPI.Code.AuthV4NeedSignIn), null, null, 1)
            return
        }

        // Each call launches on a fresh IO scope, so checkDeviceFlow always runs off the calling
        // thread.
        CoroutineScope(Dispatchers.IO).launch {
            checkDeviceFlow(account, activity, signature, disableSubscriptionGuide, isShowApi, phoneCode, phoneNumber, listener)
        }
    }

    override fun show(activity: Activity, account: HiveAccount, disableSubscriptionGuide: Boolean, listener: (ResultAPI) -> Unit) {
        Logger.i("[DeviceManagement] show ${account}")

        // The info flow opens only on success with a non-empty device list; any other outcome goes
        // back as checkResult. The flow's own result goes back to the caller.
        innerCheckDevice(activity, account, true, disableSubscriptionGuide) { checkResult, response, list, mgtCount ->
            if (checkResult.isSuccess && response != null && list != null && list.isNotEmpty()) {
                Logger.d("[DeviceManagement] show c1 deviceManagementInfo flow")
                // Phone code and number come from the check response, not from the caller. The
                // flow's deviceCheckType is ignored and only its result is forwarded.
                val flow = C1_DeviceManagementInfo(activity, account, response.phoneCode, response.phoneNumber, list, mgtCount) { deviceCheckType, infoResult ->
                    listener(infoResult)
                }
                flow.start()
            } else {
                listener(checkResult)
            }
        }
    }

    internal fun getHiveLocaleDateFormat(c: Context): DateFormat {
        // The pattern comes from a localized string resource, while Locale.US fixes the month and
        // day names whatever the app language.
        val pattern = c.getString(R.string.hive_device_management_153_2)

        var dateFormat: DateFormat
        try {
            dateFormat = SimpleDateFormat(pattern, Locale.US)
        } catch (e: Throwable) {
            // SimpleDateFormat throws on an invalid pattern, so a bad translation falls back to
            // month-day-year instead of failing the screen.
            dateFormat = SimpleDateFormat("MM-dd-yyyy", Locale.US)
        }
        return dateFormat
    }

    /**
     * CN 국가일 때 고객센터를 숨긴다.
     */
    internal fun hideCustomerSupport(): Boolean {
        // The country is upper-cased first, so "cn" and "Cn" also hide customer support.
        if (Configuration.getHiveCountry().uppercase(Locale.US) == "CN") {
            return true
        }

        return false
    }


////////////////////////////////////////////////////////////////////////////////////////////////////////
// Guide 용 Key Api [START]
////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 디바이스 키 (FingerPrint 와 저장된 UUID 기반)
     */
    val key: String by lazy {
        // Computed once on first access and cached for the process. A later removeKey or a new
        // stored UUID does not change this value until the next process start.
        getDeviceKey()
    }

    // Guide key
    private fun getDeviceKey(): String {

        Logger.i("[DeviceManagement] getDeviceKey")

        var ret: String? = kotlin.runCatching {
            val pprop = PropertyManager.getInstance("hivedevicemgt.dat")
            // A blank or missing UUID is replaced and persisted at once, so the back half of the
            // key stays stable across launches on the same storage.
            var uuid = pprop.get("key") ?: ""
            if (uuid.isBlank()) {
                uuid = UUID.randomUUID().toString()
                pprop.set("key", uuid)
                pprop.write()
            }

            // 앞 16바이트는 finger print 해쉬, 뒤 16바이트는 uuid 해쉬의 뒷부분으로 채운다.
            val keyBytes = ByteArray(32)
            val fingerPrint: String = Build.FINGERPRINT
            val fingerPrintHash = Crypto.sha256(fingerPrint.toByteArray())
            if (fingerPrintHash != null) {
                var n = 0
                while (n < 16) {
                    keyBytes[n] = fingerPrintHash[n]
                    n++
                }
            }
            run {
                var n = 16
                val uuidHash = Crypto.sha256(uuid.toByteArray())
                if (uuidHash != null) {
                    while (n < 32) {
                        // Copying index n for n from 16 to 31 takes the back half of the UUID
                        // hash, not its first 16 bytes.
                        keyBytes[n] = uuidHash[n]
                        ++n
                    }
                }
            }

            StringUtil.toHexString(keyBytes)
        }.onFailure {
            Logger.e("[DeviceManagement] getDeviceKey exception: $it")
        }.getOrNull()
        Logger.d("[DeviceManagement] getDeviceKey: $ret")

        // 오류가 발생하면 device id 를 가져와본다.
        if (ret == null) {
            val deviceId = Configuration.getAnalyticsId()
            ret = Crypto.sha256(deviceId.toByteArray())?.let { StringUtil.toHexString(it) }
            Logger.d("[DeviceManagement] getDeviceKey 2nd: $ret")
            if (ret == null) {
                Logger.w("[DeviceManagement] getDeviceKey 3rd: ")
                ret = ""
            }
        }


        return ret
    }

    internal fun verifyKey(oldKey: String): Boolean {
        // Rebuilds only the fingerprint half used by getDeviceKey, so a key from this device
        // matches even if its UUID half was regenerated. Any exception yields false.
        val ret = runCatching {
            // finger print 해쉬의 앞 16바이트
            val keyBytes = ByteArray(16)
            val fingerPrint: String = Build.FINGERPRINT
            val fingerPrintHash = Crypto.sha256(fingerPrint.toByteArray())
            if (fingerPrintHash != null) {
                var n = 0
                while (n < 16) {
                    keyBytes[n] = fingerPrintHash[n]
                    n++
                }
            }
            val srcStr = StringUtil.toHexString(keyBytes)?:" "
            Logger.d("[DeviceManagement] verifyKey srcStr: $srcStr")
            Logger.d("[DeviceManagement] verifyKey oldKey: $oldKey")

            // A match anywhere inside oldKey counts, not only at its start.
            if (oldKey.contains(srcStr)) {
                Logger.d("[DeviceManagement] verifyKey true")
                true
            } else {
                // Matches a key produced by getDeviceKey's analytics-id fallback, which must be
                // equal as a whole.
                val deviceId = Configuration.getAnalyticsId()
                val deviceIdToHex = Crypto.sha256(deviceId.toByteArray())?.let { StringUtil.toHexString(it) }
                val ret = ( oldKey == deviceIdToHex)
                Logger.d("[DeviceManagement] verifyKey $ret")
                ret
            }
        }.onFailure {
            Logger.e("[DeviceManagement] verifyKey exception: $it")
        }
        return ret.getOrDefault(false)
    }

    internal fun removeKey() {
        Logger.e("[DeviceManagement] removeKey")
        // Deleting "key" makes the next process generate a new UUID half, while the fingerprint
        // half, and so verifyKey's check, stays the same.
        val pprop = PropertyManager.getInstance("hivedevicemgt.dat")
        pprop.remove("key")
        pprop.write()
    }


    internal fun isSubscriptionGuideDoneUser(id: String?): Boolean {
        // A null or blank id is never treated as done, and joinSubscriptionGuideDoneUser never
        // stores one.
        if (id.isNullOrBlank()) {
            return false
        }
        // Membership is a whole-entry match in the stored comma-terminated list.
        return Property.INSTANCE.getValue(DEVICE_MGT_SUBSCRIPTION_GUIDE_DONE)?.takeIf { it.isNotBlank() }?.split(',')?.contains(id) ?: false
    }

    internal fun joinSubscriptionGuideDoneUser(id: String?) {
        if (id.isNullOrBlank()) {
            return
        }
        if (isSubscriptionGuideDoneUser(id)) {
            return
        }
        // Ids are stored as comma-terminated entries. Joining "a" and then "b" gives "a,b,", which
        // splits into "a", "b" and an empty trailing entry.
        var origin = Property.INSTANCE.getValue(DEVICE_MGT_SUBSCRIPTION_GUIDE_DONE) ?: ""
        origin += id
        origin += ','
        Property.INSTANCE.setValue(DEVICE_MGT_SUBSCRIPTION_GUIDE_DONE, origin)
        // Records the app version current at the latest join.
        Property.INSTANCE.setValue(DEVICE_MGT_APP_VERSION, Android.appVersion)
        Property.INSTANCE.writeProperties()
    }


    // meta 값이 우선이고, 없으면 최근 저장된 값을 사용한다.
    internal fun getMgtFlag(): Boolean? {
        // A meta value whose string form is "null" counts as absent.
        val metaValue = Configuration.getMetaData()?.opt("device_mgt_flag")?.toString()?.takeIf{ it != "null" }?:""
        val recentValue = Property.INSTANCE.getValue(DEVICE_MGT_FLAG)
        Logger.d("[DeviceManagement] getMgtFlag: $metaValue, recent: $recentValue")
        // Meta true is persisted as "1" and returns true. Meta false returns false without
        // clearing the stored value. Otherwise a stored "1" gives true and anything else gives
        // null, so absent meta with a stored "1" still yields true.
        return when (metaValue) {
            "TRUE", "true", "1" -> {
                Property.INSTANCE.setValue(DEVICE_MGT_FLAG, "1")
                Property.INSTANCE.writeProperties()
                true
            }

            "FALSE", "false", "0" -> false
            else -> if (recentValue == "1") true else null
        }

    }

    internal fun getMgtCount(): Int {
        val metaValue: String = Configuration.getMetaData()?.opt("device_mgt_count")?.toString()?.takeIf { it != "null" }?:""
        // Absent or non-numeric meta gives 1, for example "3" gives 3 and "abc" gives 1. Zero and
        // negative numbers pass through unchanged.
        return metaValue.toIntOrNull() ?: 1
    }

////////////////////////////////////////////////////////////////////////////////////////////////////////
// Guide 용 Key Api [END]
////////////////////////////////////////////////////////////////////////////////////////////////////////

    override fun getVersionInfo(): Map<String, String> {
        // Reports only this module's version, under its ModuleCheckName key.
        val moduleVersionMap = HashMap<String, String>()
        moduleVersionMap[ModuleCheckName.hive_Authv4_Device_Management] =
            "25.8.0"
        return moduleVersionMap
    }
}
