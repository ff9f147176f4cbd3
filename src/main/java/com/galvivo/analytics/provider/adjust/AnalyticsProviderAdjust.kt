/*
 * Sends analytics to the Adjust SDK as a singleton provider. init first loads the mapping from
 * event names to Adjust tokens into providerEvent, then resolves the app key and picks the
 * environment from the zone. It then adds global callback parameters, starts the SDK and processes
 * the launch intent's deep link. The event methods only send names that have a token in that
 * mapping, so they send nothing until init has run. Most of them and the lifecycle forwarding are
 * gated by the base adapter's isEnable().
 */
package com.galvivo.analytics.provider.adjust

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustDeeplink
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.AdjustReferrerReceiver
import com.adjust.sdk.AdjustThirdPartySharing
import com.adjust.sdk.LogLevel
import com.galvivo.Analytics
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.HiveKeys
import com.galvivo.core.configuration.HiveZoneType
import com.galvivo.logger.LoggerImpl
import org.json.JSONArray
import org.json.JSONObject

object AnalyticsProviderAdjust : AnalyticsProviderAdapter(
    AnalyticsProviderAdapter.AnalyticsProviderType.ADJUST
) {
    private const val KEY_event = "event"
    private const val KEY_events = "events"
    private const val KEY_name = "@name"
    private const val KEY_value = "@value"
    private const val KEY_key = "@key"

    private val KEY: String by lazy { Configuration.adjustKey.takeIf { it.isNotBlank() } ?: providerJsonObject.optString(KEY_key, "") }

    // "event" may hold either an array of events or a single event object
    private val events: JSONArray by lazy {
        val eventsObj = providerJsonObject.optJSONObject(KEY_events)
        // If "events" or its "event" entry is missing, or neither is an array nor an object, the
        // result is an empty array and no events get mapped.
        eventsObj?.optJSONArray(KEY_event) ?: JSONArray().also { eventArr ->
            eventsObj?.optJSONObject(KEY_event)?.let { eventArr.put(it) }
        }
    }

    override fun init(
        did: String?,
        analyticsId: String?,
        onCreateIntent: Intent?
    ): Boolean {
        // The mapping is loaded before the key check, so it is filled even when init returns
        // false.
        setProviderEventData()

        if (KEY.isBlank()) {
            Log.e("HIVE", "Adjust key empty ")
            return false
        }

        val initContext = HiveCoreInitializer.initContext
        // Only the REAL zone uses production; every other zone reports to the sandbox.
        val adjustConfig = when (Configuration.zone) {
            HiveZoneType.REAL -> AdjustConfig(initContext, KEY, AdjustConfig.ENVIRONMENT_PRODUCTION, true)
            else -> AdjustConfig(initContext, KEY, AdjustConfig.ENVIRONMENT_SANDBOX, true)
        }
        // did and analyticsId are added only when non-null; serverId, hiveCountry and appId are
        // always added.
        did?.run { Adjust.addGlobalCallbackParameter(HiveKeys.KEY_did.value, did) }
        analyticsId?.run { Adjust.addGlobalCallbackParameter(HiveKeys.KEY_analyticsId.value, analyticsId) }
        Adjust.addGlobalCallbackParameter(HiveKeys.KEY_serverId.value, Configuration.serverId)
        Adjust.addGlobalCallbackParameter(HiveKeys.KEY_hiveCountry.value, Configuration.hiveCountry)
        Adjust.addGlobalCallbackParameter(HiveKeys.KEY_appId.value, Configuration.appId)

        if (com.galvivo.Configuration.getUseLog()) {
            adjustConfig.setLogLevel(LogLevel.VERBOSE)
        }

        LoggerImpl.d("[AnalyticsProviderAdjust] init did $did, analyticsId : $analyticsId, serverId : ${Configuration.serverId}, hiveCountry : ${Configuration.hiveCountry}, appId : ${Configuration.appId}")

        Adjust.enable()
        Adjust.initSdk(adjustConfig)

        // Uses the stored FCM registration id, or an empty string if none is stored.
        Adjust.setPushToken(Property.INSTANCE.getValue("push.regid_fcm", ""), initContext)

        trackDeeplink(onCreateIntent)

        // init calls onResume directly, without the isEnable() gate the onResume override applies.
        Adjust.onResume()
        return true
    }

    override fun sendEvent(eventName: String) {
        // Dropped silently when disabled or when the name has no token. For example, with
        // providerEvent {"login":"abc123"}, sendEvent("login") tracks token abc123 and
        // sendEvent("other") sends nothing.
        if (isEnable() && providerEvent.isNotEmpty()) {
            providerEvent[eventName]?.let {
                Adjust.trackEvent(AdjustEvent(it))
            }
        }
    }

    override fun sendEventWithAttributes(eventName: String, attributes: JSONObject) {
        if (isEnable() && providerEvent.isNotEmpty()) {
            providerEvent[eventName]?.let { token ->
                val adjustEvent = AdjustEvent(token)
                // Only keys under "customAttributes" become callback parameters, each value
                // converted with toString. Other top-level keys are only logged. A key that throws
                // is skipped, and the rest are still added.
                val customAttributes = attributes.optJSONObject("customAttributes")
                customAttributes?.let {
                    val keys = it.keys()
                    keys.forEach { key ->
                        runCatching {
                            adjustEvent.addCallbackParameter(key, it[key].toString())
                        }
                    }
                }
                LoggerImpl.d("[AnalyticsProviderAdjust] sendEventWithAttributes eventName : $eventName, original attributes :  $attributes, customAttributes : $customAttributes")
                Adjust.trackEvent(adjustEvent)
            }
        }
    }

    override fun onReferrerReceive(context: Context, intent: Intent) {
        // Each call hands the broadcast to a new AdjustReferrerReceiver.
        AdjustReferrerReceiver().onReceive(context, intent)
    }

    override fun sendRevenueEvent(
        eventName: String,
        analyticsRevenue: Analytics.AnalyticsRevenue,
    ) {
        if (isEnable()) {
            // Without the isNotEmpty check sendEvent has, an empty mapping still sends nothing,
            // because the lookup returns null.
            providerEvent[eventName]?.let { token ->
                val adjustEvent = AdjustEvent(token).apply {
                    setRevenue(analyticsRevenue.priceDouble, analyticsRevenue.currency)
                    // refId serves as both the deduplication id and the order_id parameter.
                    setDeduplicationId(analyticsRevenue.refId)
                    addCallbackParameter(EventKeys.price, analyticsRevenue.priceDouble.toString())
                    addCallbackParameter(EventKeys.currency, analyticsRevenue.currency)
                    addCallbackParameter(EventKeys.orderId, analyticsRevenue.refId)
                    addCallbackParameter(EventKeys.pid, analyticsRevenue.pid)
                    addCallbackParameter(EventKeys.title, analyticsRevenue.title)
                    addCallbackParameter(EventKeys.serverId, Configuration.serverId)
                    addCallbackParameter(EventKeys.quantity, analyticsRevenue.itemCount.toString())
                    addCallbackParameter(EventKeys.revenue, analyticsRevenue.revenue.toString())
                }
                Adjust.trackEvent(adjustEvent)
            }
        }
    }

    override fun sendAdRevenueEvent(analyticsAdRevenue: Analytics.AnalyticsAdRevenue) {
        if (isEnable()) {
            val revenue = analyticsAdRevenue.revenue

            // The match ignores case: "AdX" or "ad(x)" become "adx_sdk" and "adiz" becomes
            // "admob_sdk". Any other platform is passed on with its original casing.
            val source = when(analyticsAdRevenue.adPlatform.lowercase()) {
                "adx", "ad(x)" -> {"adx_sdk"}
                "adiz" -> {"admob_sdk"}
                else -> {analyticsAdRevenue.adPlatform}
            }
            val adjustAdRevenue = AdjustAdRevenue(source)
            adjustAdRevenue.setRevenue(revenue, analyticsAdRevenue.currency)
            adjustAdRevenue.setAdRevenueUnit(analyticsAdRevenue.adUnitId)
            adjustAdRevenue.setAdRevenuePlacement(analyticsAdRevenue.adPlacement)

            LoggerImpl.d("[AnalyticsProviderAdjust] sendAdRevenueEvent adPlatform $source, adUnitId : ${analyticsAdRevenue.adUnitId}, adPlacement : ${analyticsAdRevenue.adPlacement}, revenue : $revenue, currency : ${analyticsAdRevenue.currency}")

            Adjust.trackAdRevenue(adjustAdRevenue)
        }
    }

    override fun setCustomUserId(userId: String?) {
        // A null or empty userId removes the "vid" parameter instead of setting it.
        if (!TextUtils.isEmpty(userId)) {
            Adjust.addGlobalCallbackParameter("vid", userId)
        } else {
            Adjust.removeGlobalCallbackParameter("vid")
        }
    }

    override fun onResume() {
        if (isEnable()) {
            Adjust.onResume()
        }
    }

    override fun onPause() {
        if (isEnable()) {
            Adjust.onPause()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        if (isEnable()) {
            trackDeeplink(intent)
        }
    }

    /**
     * Only intents that carry a data URI are processed. init calls this without the isEnable()
     * gate, while onNewIntent calls it only when enabled.
     */
    fun trackDeeplink(intent: Intent?) {
        intent?.data?.let {
            Adjust.processDeeplink(AdjustDeeplink(it), HiveCoreInitializer.initContext)
        }
    }

    override fun setConsent(settings: Map<String, String>) {
        // Only the exact value "granted" counts; a missing or different value is false. For
        // example, ad_user_data granted and ad_personalization denied gives sharing enabled with
        // options "1" and "0" and measurement consent false.
        val adUserData = settings["ad_user_data"] == "granted"
        val adPersonalization = settings["ad_personalization"] == "granted"
        if (adUserData || adPersonalization) {
            LoggerImpl.d("[AnalyticsProviderAdjust] setConsent: adUserData($adUserData), adPersonalization($adPersonalization) ")
            val adjustThirdPartySharing = AdjustThirdPartySharing(true)
            adjustThirdPartySharing.addGranularOption(
                "google_dma",
                "ad_user_data",
                if (adUserData) "1" else "0"
            )
            adjustThirdPartySharing.addGranularOption(
                "google_dma",
                "ad_personalization",
                if (adPersonalization) "1" else "0"
            )
            Adjust.trackThirdPartySharing(adjustThirdPartySharing)
            Adjust.trackMeasurementConsent(adPersonalization)
        } else {
            // With neither granted, sharing is turned off and measurement consent is not sent.
            LoggerImpl.d("[AnalyticsProviderAdjust] setConsent: trackThirdPartySharing false")
            val adjustThirdPartySharing = AdjustThirdPartySharing(false)
            Adjust.trackThirdPartySharing(adjustThirdPartySharing)
        }
    }

    override fun setEnableTracker(enable: Boolean) {
        // Updates the base adapter's setting and also switches the Adjust SDK itself on or off.
        super.setEnableTracker(enable)
        if (enable) { Adjust.enable() }
        else {Adjust.disable()}
    }

    override fun onChangeProperty(key: String, value: String) {
        // Applies without any isEnable() check.
        Adjust.addGlobalCallbackParameter(key, value)
    }

    private fun setProviderEventData() {
        // An entry counts only if it is a JSON object with non-blank "@name" and "@value". A
        // missing field makes getString throw, and that entry alone is skipped. A later entry with
        // the same name replaces the earlier token.
        for(index in 0 until events.length()) {
            events.optJSONObject(index)?.let {
                try {
                    val key = it.getString(KEY_name)
                    val value = it.getString(KEY_value)
                    if (key.isNotBlank() && value.isNotBlank() ) {providerEvent.put(key, value)}
                } catch (e: Exception) { }
            }
        }
    }


    /**
     * Callback parameter names attached to revenue events.
     */
    object EventKeys {
        const val price = "price"
        const val currency = "currency"
        const val orderId = "order_id"
        const val pid = "pid"
        const val title = "title"
        const val serverId = "server_id"
        const val quantity = "quantity"
        const val revenue = "revenue"
    }
}
