/*
 * request builds one JSON body from the constructor values plus Build.MODEL, posts it with
 * HttpClient and parses the answer into DeviceInfo rows. Network and status failures become a
 * ResultAPI with a null response instead of an exception.
 */
package com.galvivo.protocol.authv4

import android.os.Build
import com.galvivo.ResultAPI
import com.galvivo.authv4.devicemanagement.ui.model.DeviceInfo
import com.galvivo.core.Configuration
import com.galvivo.core.HttpClient
import org.json.JSONObject

/**
 * Asks the device server for the account's devices, registering this device's key; runs on the calling thread.
 */
class DeviceGet(
    private val vid: String,
    private val vidSession: String,
    private val deviceKey: String,
    private val phoneCode: String?,
    private val phoneNumber: String?,
    private val signature: String?,
) {
    class DeviceGetResponse(val phoneCode: String?, val phoneNumber: String?, val deviceList: List<DeviceInfo>)

    fun request(): Pair<ResultAPI, DeviceGetResponse?> {
        /**
         * A null phone or signature is put with a null value, which leaves that key out of the
         * body.
         */
        val body = JSONObject()
            .put("vid", vid)
            .put("vid_session", vidSession)
            .put("device_key", deviceKey)
            .put("phone_code", phoneCode)
            .put("phone_number", phoneNumber)
            .put("signature", signature)
            .put("model", Build.MODEL)
        /**
         * Connection or IO exceptions become NetworkError with errorCode -1 and the exception text
         * as message.
         */
        val (code, answer) = runCatching { HttpClient.postJson(Configuration.deviceServerUrl, body.toString()) }
            .getOrElse { return ResultAPI(-1, ResultAPI.Code.NetworkError, it.toString()) to null }
        /**
         * Any other status, such as 500, becomes ResponseFail with that status as errorCode and
         * the answer body as message.
         */
        if (code != 200) {
            return ResultAPI(code, ResultAPI.Code.ResponseFail, answer) to null
        }
        /**
         * A 200 answer that is not a JSON object throws JSONException to the caller.
         */
        val json = JSONObject(answer)
        val devices = json.optJSONArray("devices")
        /**
         * A missing devices array gives an empty list; each entry must have device_key or
         * getString throws, while a missing model or last_date becomes "" or 0.
         */
        val deviceList = (0 until (devices?.length() ?: 0)).map {
            val device = devices!!.getJSONObject(it)
            DeviceInfo(device.getString("device_key"), device.optString("model"), device.optLong("last_date"))
        }
        /**
         * Empty phone fields become null, so callers can test for presence.
         */
        return ResultAPI() to DeviceGetResponse(json.optString("phone_code").ifEmpty { null }, json.optString("phone_number").ifEmpty { null }, deviceList)
    }
}
