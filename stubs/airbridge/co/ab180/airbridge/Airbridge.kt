/*
 * Stand-in for the Airbridge SDK, which no registry here serves: only the members that
 * AnalyticsProviderAirbridge calls, each writing one android.util.Log line (tag "Airbridge")
 * with its arguments. It sends nothing anywhere.
 */
package co.ab180.airbridge

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Log

enum class AirbridgeLogLevel {
    DEBUG,
}

class AirbridgeOption(
    val appName: String,
    val appToken: String,
    val sdkSignatureId: String?,
    val sdkEnabled: Boolean,
    val autoStartTrackingEnabled: Boolean,
    val logLevel: AirbridgeLogLevel?,
    val appMarketIdentifier: String?,
)

class AirbridgeOptionBuilder(private val appName: String, private val appToken: String) {
    private var sdkSignatureId: String? = null
    private var sdkEnabled = true
    private var autoStartTrackingEnabled = true
    private var logLevel: AirbridgeLogLevel? = null
    private var appMarketIdentifier: String? = null

    /**
     * The secret argument is ignored and only its id is kept, whereas the real Airbridge option
     * builder uses both the id and the secret for SDK signing.
     */
    fun setSDKSignature(secretId: String, secret: String) = apply { sdkSignatureId = secretId }

    fun setSDKEnabled(enabled: Boolean) = apply { sdkEnabled = enabled }

    fun setAutoStartTrackingEnabled(enabled: Boolean) = apply { autoStartTrackingEnabled = enabled }

    fun setLogLevel(level: AirbridgeLogLevel) = apply { logLevel = level }

    fun setAppMarketIdentifier(identifier: String) = apply { appMarketIdentifier = identifier }

    fun build() = AirbridgeOption(appName, appToken, sdkSignatureId, sdkEnabled, autoStartTrackingEnabled, logLevel, appMarketIdentifier)
}

object Airbridge {
    private const val TAG = "Airbridge"

    fun initializeSDK(application: Application, option: AirbridgeOption) {
        Log.i(TAG, "initializeSDK app=${option.appName} token=${option.appToken} package=${application.packageName} " +
                "signatureId=${option.sdkSignatureId} enabled=${option.sdkEnabled} autoStart=${option.autoStartTrackingEnabled} " +
                "logLevel=${option.logLevel} market=${option.appMarketIdentifier}")
    }

    fun setDeviceAlias(key: String, value: String) = Log.i(TAG, "setDeviceAlias $key=$value")

    fun startTracking() = Log.i(TAG, "startTracking")

    fun stopTracking() = Log.i(TAG, "stopTracking")

    fun enableSDK() = Log.i(TAG, "enableSDK")

    fun disableSDK() = Log.i(TAG, "disableSDK")

    fun registerPushToken(token: String) = Log.i(TAG, "registerPushToken $token")

    fun setUserID(id: String) = Log.i(TAG, "setUserID $id")

    fun clearUserID() = Log.i(TAG, "clearUserID")

    fun clearUser() = Log.i(TAG, "clearUser")

    fun trackEvent(category: String, semanticAttributes: Map<String, Any?>? = null, customAttributes: Map<String, Any?>? = null) =
        Log.i(TAG, "trackEvent $category semanticAttributes=$semanticAttributes customAttributes=$customAttributes")

    /** There is no deferred deep link here: false, and the callback is not called. */
    fun handleDeferredDeeplink(onSuccess: (Uri?) -> Unit): Boolean {
        Log.i(TAG, "handleDeferredDeeplink")
        return false
    }

    fun handleDeeplink(intent: Intent, onSuccess: (Uri) -> Unit): Boolean {
        Log.i(TAG, "handleDeeplink ${intent.data}")
        intent.data?.let(onSuccess)
        return intent.data != null
    }
}
