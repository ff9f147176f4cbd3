/*
 * Forwards the shared analytics adapter's calls to the Airbridge SDK. Credentials and the
 * event-name table are read lazily, each preferring the Configuration value and falling back to
 * providerJsonObject. init must run first: it fills providerEvent, checks the key and app name,
 * builds the SDK options, initializes the SDK once HiveActivity is ready, sets device aliases,
 * starts tracking, handles a launch deeplink and registers a stored push token. After that, each
 * event method turns a call into an Airbridge category and returns early when isEnable() is false.
 * Consent, enabling, under-13 and property changes become device aliases or SDK enable, disable
 * and stop calls.
 */
package com.galvivo.analytics.provider.airbridge

import android.content.Context
import android.content.Intent
import android.util.Log

import co.ab180.airbridge.Airbridge
import co.ab180.airbridge.AirbridgeLogLevel
import co.ab180.airbridge.AirbridgeOptionBuilder

import com.galvivo.Analytics.AnalyticsAdRevenue
import com.galvivo.Analytics.AnalyticsRevenue
import com.galvivo.HiveActivity
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.analytics.provider.AnalyticsProviderAdapter.AnalyticsProviderType
import com.galvivo.analytics.provider.AnalyticsProviderAdapter.StandardEventType
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.configuration.HiveZoneType
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle

import org.json.JSONArray
import org.json.JSONObject

/**
 * A singleton, so each lazy value below is resolved once per process and shared by every caller.
 */
internal object AnalyticsProviderAirbridge : AnalyticsProviderAdapter(
    AnalyticsProviderType.AIRBRIDGE
) {
    private const val KEY_key = "@key"
    private const val KEY_appName = "@appName"
    private const val KEY_secretId = "@secretId"
    private const val KEY_secret = "@secret"
    private const val KEY_events = "events"
    private const val KEY_event = "event"
    private const val KEY_name = "@name"
    private const val KEY_value = "@value"

    private val KEY: String by lazy {
        Configuration.airbridgeKey.takeIf { it.isNotBlank() } ?: providerJsonObject.optString(KEY_key, "")
    }

    private val APP_NAME: String by lazy {
        Configuration.airbridgeAppName.takeIf { it.isNotBlank() } ?: providerJsonObject.optString(KEY_appName, "")
    }

    /**
     * Follows the same fallback rule as KEY; the same holds for SECRET below.
     */
    private val SECRET_ID: String by lazy {
        Configuration.airbridgeSecretId.takeIf { it.isNotBlank() } ?: providerJsonObject.optString(KEY_secretId, "")
    }

    private val SECRET: String by lazy {
        Configuration.airbridgeSecret.takeIf { it.isNotBlank() } ?: providerJsonObject.optString(KEY_secret, "")
    }

    /**
     * Accepts either an array or a single object under events.event. A single object is wrapped
     * into a one-element array, and a missing node gives an empty array, so setProviderEventData
     * then loops zero times.
     */
    private val events: JSONArray by lazy {
        providerJsonObject.optJSONObject(KEY_events)?.optJSONArray(KEY_event)
            ?: JSONArray().apply {
                providerJsonObject.optJSONObject(KEY_events)?.optJSONObject(KEY_event)?.also {
                    put(it)
                }
            }
    }

    /**
     * Returns false when the key or app name is blank or HiveActivity is not initialized, and true
     * only after tracking has started. setProviderEventData runs before those checks, so
     * providerEvent is filled even when init returns false.
     */
    override fun init(did: String?, analyticsId: String?, onCreateIntent: Intent?): Boolean {
        setProviderEventData()

        if (KEY.isBlank()) {
            Log.i("HIVE", "Airbridge key empty ")
            return false
        }
        if (APP_NAME.isBlank()) {
            Log.i("HIVE", "Airbridge app name empty ")
            return false
        }

        // the secret itself is never written to the log
        val maskedSecret = if (SECRET.isEmpty()) "" else "****"
        // The signature is applied only when both the id and the secret are non-blank. If either
        // is missing, init logs it and carries on without a signature rather than failing.
        val haveSdkSignature = if (SECRET_ID.isBlank() || SECRET.isBlank()) {
            LoggerImpl.d("[AnalyticsProviderAirbridge] more than one of setSDKSignature value is empty. ( $SECRET_ID, $maskedSecret )")
            false
        } else {
            LoggerImpl.d("[AnalyticsProviderAirbridge] setSDKSignature value ( $SECRET_ID, $maskedSecret )")
            true
        }

        // Any other market code maps to "", and the check at 105 then skips setting a market
        // identifier.
        val appMarketIdentifier = when (Configuration.market) {
            "GA" -> "galaxyStore"
            "GO" -> "playStore"
            "ON" -> "oneStore"
            "HU" -> "huaweiStore"
            else -> ""     // empty string if no applicable market identifier
        }

        if (HiveActivity.isActivityInitialized()) {
            val option = AirbridgeOptionBuilder(APP_NAME, KEY).run {
                if (haveSdkSignature) setSDKSignature(SECRET_ID, SECRET)
                setSDKEnabled(true)
                // With auto start off, tracking begins only at the startTracking call below, after
                // the device aliases have been set.
                setAutoStartTrackingEnabled(false)
                // Debug SDK logging is turned on only in the TEST and SANDBOX zones.
                if (Configuration.zone == HiveZoneType.TEST ||
                    Configuration.zone == HiveZoneType.SANDBOX) {
                    setLogLevel(AirbridgeLogLevel.DEBUG)
                }
                if (appMarketIdentifier.isNotEmpty())
                    setAppMarketIdentifier(appMarketIdentifier)
                build()
            }
            // The SDK is initialized with the application of the most recent activity.
            val application = HiveActivity.getRecentActivity().application
            Airbridge.initializeSDK(application, option)

            // The did and analyticsId aliases are set only when non-null; appId, serverId and
            // hiveCountry are always set.
            did?.let { Airbridge.setDeviceAlias(HiveKeys.KEY_did.value, it) }
            analyticsId?.let { Airbridge.setDeviceAlias(HiveKeys.KEY_analyticsId.value, it) }
            Airbridge.setDeviceAlias(HiveKeys.KEY_appId.value, Configuration.appId)
            Airbridge.setDeviceAlias(HiveKeys.KEY_serverId.value, Configuration.serverId)
            Airbridge.setDeviceAlias(HiveKeys.KEY_hiveCountry.value, Configuration.hiveCountry)

            LoggerImpl.d("[AnalyticsProviderAirbridge] init did ${did}, analyticsId : $analyticsId, serverId : ${Configuration.serverId}," +
              " hiveCountry : ${Configuration.hiveCountry}, appId : ${Configuration.appId}")
            Airbridge.startTracking()

            // Passes the launch intent so that a deeplink which opened the app is processed.
            trackDeeplink(onCreateIntent)

            // register the stored FCM push token, if any
            val pushRegId = Property.INSTANCE.getValue("push.regid_fcm", "")
            if (!pushRegId.isNullOrEmpty()) {
                LoggerImpl.d("[AnalyticsProviderAirbridge] init registerPushToken : $pushRegId")
                Airbridge.registerPushToken(pushRegId)
            }
            return true
        }

        LoggerImpl.d("HIVE", "[AnalyticsProviderAirbridge] init fail. HiveActivity is not initialized.")
        return false
    }

    public override fun onReferrerReceive(context: Context, intent: Intent) {
    }

    /**
     * Sends the Airbridge category mapped to eventName in providerEvent. Names with no mapping are
     * dropped silently, and so is every name when the table is empty.
     */
    public override fun sendEvent(eventName: String) {
        if (!isEnable()) return

        if(!providerEvent.isEmpty()) {
            val category = providerEvent[eventName]

            category?.let {
                Airbridge.trackEvent(it)
            }
        }
    }

    public override fun sendEventWithAttributes(eventName: String, attributes: JSONObject) {
        if (!isEnable()) return

        if(!providerEvent.isEmpty()) {
            val category = providerEvent[eventName]

            category?.let {
                // Semantic attributes are read from attributes.moduleSpecificAttributes.<AIRBRIDGE
                // value in lowercase>.semanticAttributes. Custom attributes are read from the
                // top-level customAttributes object.
                val moduleSpecificAttributes = attributes.optJSONObject("moduleSpecificAttributes")
                val providerSpecificAttributes =
                    moduleSpecificAttributes?.optJSONObject(AnalyticsProviderType.AIRBRIDGE.value.lowercase())
                val semanticAttributes = Android.jsonToMap(
                    providerSpecificAttributes?.optJSONObject("semanticAttributes")
                )
                val customAttributes = Android.jsonToMap(attributes.optJSONObject("customAttributes"))

                LoggerImpl.d("[AnalyticsProviderAirbridge] sendEventWithAttributes eventName : $eventName, " +
                  "semanticAttributes : ${semanticAttributes}, customAttributes : $customAttributes")

                Airbridge.trackEvent(it, semanticAttributes, customAttributes)
            }
        }
    }

    /**
     * Handles deeplinks that arrive while the app is already running, in the same way init handles
     * the launch intent.
     */
    override fun onNewIntent(intent: Intent?) {
        if (!isEnable()) return
        trackDeeplink(intent)
    }

    /**
     * When handleDeferredDeeplink returns true, only its callback forwards a URI, and a null URI
     * is skipped. Otherwise the intent's deeplink is forwarded. Both paths hand the URI string to
     * HiveLifecycle.onProcessUri.
     */
    private fun trackDeeplink(intent: Intent?) {
        if (Airbridge.handleDeferredDeeplink {
                LoggerImpl.d("[AnalyticsProviderAirbridge] trackDeeplink handleDeferredDeeplink uri $it")
                if (it != null) {
                    HiveLifecycle.onProcessUri(it.toString());
                }
            }) {
        } else {
            LoggerImpl.d("[AnalyticsProviderAirbridge] trackDeeplink handleDeeplink intent $intent")
            if (intent != null) {
                Airbridge.handleDeeplink(intent) { deeplink ->
                    LoggerImpl.d("[AnalyticsProviderAirbridge] trackDeeplink handleDeeplink uri $deeplink")
                    HiveLifecycle.onProcessUri(deeplink.toString())
                }
            } else {
                LoggerImpl.d("[AnalyticsProviderAirbridge] trackDeeplink handleDeeplink intent is null")
            }
        }
    }

    /**
     * A productType of exactly "consumable" sends airbridge.ecommerce.order.completed with
     * inAppPurchased. Any other value, including null, sends airbridge.subscribe with isRenewal.
     * The product entry uses priceDouble and defaults its currency to "", while the top-level
     * value uses revenue and currency may stay null.
     */
    public override fun sendRevenueEvent(eventName: String, analyticsRevenue: AnalyticsRevenue) {
        if (!isEnable()) return

        val semanticAttributes = mapOf(
            "productID" to analyticsRevenue.pid,
            "name" to analyticsRevenue.title,
            "price" to analyticsRevenue.priceDouble,
            "quantity" to analyticsRevenue.itemCount,
            "currency" to (analyticsRevenue.currency ?: "")
        )
        val attributes = mapOf(
            if (analyticsRevenue.productType == "consumable") Pair("inAppPurchased", true)
            else Pair("isRenewal", true),
            "value" to analyticsRevenue.revenue,
            "transactionID" to analyticsRevenue.refId,
            "currency" to analyticsRevenue.currency,
            "products" to listOf(semanticAttributes)
        )
        Airbridge.trackEvent(
            if (analyticsRevenue.productType == "consumable") "airbridge.ecommerce.order.completed"
            else "airbridge.subscribe",
            attributes
        )
    }

    public override fun sendAdRevenueEvent(analyticsAdRevenue: AnalyticsAdRevenue) {
        if (!isEnable()) return

        // The ad details are nested under adPartners, keyed by adPlatform, and the revenue is also
        // sent as the top-level value.
        val overrideInfo = mapOf(
            "ad_unit_id" to analyticsAdRevenue.adUnitId,
            "ad_type" to analyticsAdRevenue.adType,
            "ad_placement" to analyticsAdRevenue.adPlacement,
            "currency" to analyticsAdRevenue.currency,
            "revenue" to analyticsAdRevenue.revenue
        )
        val adPartners = mapOf(analyticsAdRevenue.adPlatform to overrideInfo)
        val attributes = mapOf("value" to analyticsAdRevenue.revenue, "adPartners" to adPartners)
        Airbridge.trackEvent("airbridge.adImpression", attributes)
    }

    /**
     * Logging happens before the isEnable check, so calls are logged even when the provider is
     * disabled. Only AD_CLICK and AD_IMPRESSION map to a category; any other type is dropped.
     */
    public override fun sendAdStandardEvent(standardEventType: StandardEventType, attributes: Map<String, Any>?) {
        LoggerImpl.d("[AnalyticsProviderAirbridge] sendAdStandardEvent standardEventType : ${standardEventType.value}, " +
          "attributes : $attributes")

        if (!isEnable()) return

        val category: String? = when (standardEventType) {
            StandardEventType.AD_CLICK -> "airbridge.adClick"
            StandardEventType.AD_IMPRESSION -> "airbridge.adImpression"
            else -> null
        }

        category?.let {
            // An explicit null for semantic attributes means the caller's map is sent as the
            // third, custom-attribute argument.
            val semanticAttributes = null
            Airbridge.trackEvent(it, semanticAttributes, attributes)
        }
    }

    public override fun sendStandardEvent(standardEventType: StandardEventType, attributes: Map<String, Any>?) {
        LoggerImpl.d("[AnalyticsProviderAirbridge] sendStandardEvent standardEventType : ${standardEventType.value}, attributes : ${attributes}")

        if (!isEnable()) return

        // Only these four types are sent; every other StandardEventType yields null and nothing is
        // tracked.
        val category: String? = when (standardEventType) {
            StandardEventType.SIGN_IN -> "airbridge.user.signin"
            StandardEventType.SIGN_OUT -> "airbridge.user.signout"
            StandardEventType.REVIEW -> "airbridge.rate"
            StandardEventType.SHARE -> "airbridge.share"
            else -> null
        }

        category?.let {
            // The user is cleared before the signout event is tracked.
            if (it == "airbridge.user.signout") {
                Airbridge.clearUser()
            }
            val semanticAttributes = null
            Airbridge.trackEvent(it, semanticAttributes, attributes)
        }
    }

    /**
     * The attribute map is built for every type, but it is sent only for PURCHASE_START and
     * PURCHASE_CANCELED.
     */
    public override fun sendStandardRevenueEvent(standardEventType: StandardEventType, analyticsRevenue: AnalyticsRevenue) {
        LoggerImpl.d("[AnalyticsProviderAirbridge] sendStandardRevenueEvent")
        if (!isEnable()) return

        val attributes = createPurchaseSemanticAttributes(analyticsRevenue)
        val category: String? = when (standardEventType) {
            StandardEventType.PURCHASE_START -> "airbridge.initiateCheckout"
            StandardEventType.PURCHASE_CANCELED -> "airbridge.ecommerce.order.canceled"
            else -> null
        }

        LoggerImpl.d("[AnalyticsProviderAirbridge] sendStandardRevenueEvent attributes : $attributes, category : $category")

        category?.let {
            Airbridge.trackEvent(it, attributes)
        }
    }

    /**
     * A null or blank id clears the stored user id instead of setting it.
     */
    public override fun setCustomUserId(userId: String?) {
        if (userId.isNullOrBlank()) {
            Airbridge.clearUserID()
        } else {
            Airbridge.setUserID(userId)
        }
    }

    /**
     * Only the exact value "granted" counts as true, and a missing key is false. For example,
     * {"ad_user_data":"granted"} gives adUserData "1" and adPersonalization "0". This method does
     * not check isEnable(), and it calls startTracking after setting the three aliases.
     */
    override fun setConsent(settings: Map<String, String>) {
        val adUserData = (settings["ad_user_data"] == "granted")
        val adPersonalization = (settings["ad_personalization"] == "granted")
        val eea = Configuration.isEEACountry()

        Airbridge.setDeviceAlias("eea", toConvertString(eea))
        Airbridge.setDeviceAlias("adUserData", toConvertString(adUserData))
        Airbridge.setDeviceAlias("adPersonalization", toConvertString(adPersonalization))
        Airbridge.startTracking()
    }

    /**
     * The superclass call runs first, and then the SDK itself is switched on or off to match.
     */
    override fun setEnableTracker(enable: Boolean) {
        super.setEnableTracker(enable)
        if (enable) {
            Airbridge.enableSDK()
        } else {
            Airbridge.disableSDK()
        }
    }

    /**
     * Stops SDK tracking after the superclass handles the under-13 case.
     */
    override fun trackUnder13() {
        super.trackUnder13()
        Airbridge.stopTracking()
    }

    /**
     * Every changed property becomes a device alias under the same key, with no isEnable check.
     */
    override fun onChangeProperty(key: String, value: String) {
        Airbridge.setDeviceAlias(key, value)
    }

    // region Utility Function
    private fun setProviderEventData() {
        // An entry is kept only when both "@name" and "@value" are present and non-blank. Entries
        // where either is missing make getString throw and are skipped, and so are non-object
        // entries. A later duplicate name overwrites the earlier one.
        for (index in 0 until events.length()) {
            val jsonObject = events.optJSONObject(index)
            jsonObject?.let {
                try {
                    val name = jsonObject.getString(KEY_name)
                    val value = jsonObject.getString(KEY_value)

                    if (name.isNotBlank() && value.isNotBlank()) {
                        providerEvent[name] = value
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Builds the same shape as sendRevenueEvent, except that the product price here is revenue
     * rather than priceDouble.
     */
    private fun createPurchaseSemanticAttributes(analyticsRevenue: AnalyticsRevenue): Map<String, Any?> {
        LoggerImpl.d("[AnalyticsProviderAirbridge] createPurchaseSemanticAttributes analyticsRevenue $analyticsRevenue")
        val productJson = mapOf(
            "productID" to analyticsRevenue.pid,
            "name" to analyticsRevenue.title,
            "price" to analyticsRevenue.revenue,
            "quantity" to analyticsRevenue.itemCount,
            "currency" to (analyticsRevenue.currency ?: "")
        )
        val attributes = mapOf(
            if (analyticsRevenue.productType == "consumable") Pair("inAppPurchased", true)
            else Pair("isRenewal", true),
            "value" to analyticsRevenue.revenue,
            "transactionID" to analyticsRevenue.refId,
            "currency" to analyticsRevenue.currency,
            "products" to listOf(productJson)
        )
        return attributes
    }

    /**
     * Device-alias flags are sent as "1" for true and "0" for false.
     */
    private fun toConvertString(bool: Boolean): String {
        return if (bool) "1" else "0"
    }
    // endregion
}
