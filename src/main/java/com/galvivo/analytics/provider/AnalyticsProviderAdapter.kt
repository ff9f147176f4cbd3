/*
 * Subclasses implement the abstract hooks. AnalyticsImpl calls init once for the first created
 * activity, onResume and onPause as activities move, and the send methods for every event. The
 * standard-event hooks default to doing nothing, so a provider that overrides none of them ignores
 * those events. providerJsonObject reads Configuration.providers on every access rather than
 * caching it.
 */
package com.galvivo.analytics.provider

import android.content.Context
import android.content.Intent
import com.galvivo.Analytics
import com.galvivo.core.Configuration
import com.galvivo.logger.LoggerImpl
import org.json.JSONObject

/**
 * Base of the analytics providers: their type, their object in the config, their event table and their on/off state.
 */
abstract class AnalyticsProviderAdapter(val providerType: AnalyticsProviderType) {
    /**
     * value is the key of the provider's object in Configuration.providers, and the name that
     * setEnableProvider and setConsent match exactly.
     */
    enum class AnalyticsProviderType(val value: String) {
        ADJUST("Adjust"),
        AIRBRIDGE("Airbridge"),
    }

    /**
     * value is the lowercase event string callers pass, for example "purchase_start" for
     * PURCHASE_START.
     */
    enum class StandardEventType(val value: String) {
        AD_CLICK("ad_click"),
        AD_IMPRESSION("ad_impression"),
        SIGN_IN("sign_in"),
        SIGN_OUT("sign_out"),
        REVIEW("review"),
        SHARE("share"),
        PURCHASE_START("purchase_start"),
        PURCHASE_CANCELED("purchase_canceled"),
    }

    /** This provider's object in the config. */
    protected val providerJsonObject: JSONObject
        get() = Configuration.providers.optJSONObject(providerType.value) ?: JSONObject()

    /** Event name to this provider's event token or category. */
    protected val providerEvent = HashMap<String, String>()

    /**
     * Starts on, and only setEnableTracker changes it; this class only reports it through
     * isEnable, so honoring it is up to each subclass.
     */
    private var enable = true

    fun isEnable(): Boolean = enable

    /**
     * A subclass override that skips super leaves isEnable unchanged.
     */
    open fun setEnableTracker(enable: Boolean) {
        this.enable = enable
    }

    /**
     * The default only writes a debug log line tagged with the provider's value.
     */
    open fun trackUnder13() {
        LoggerImpl.d("[${providerType.value}] trackUnder13")
    }

    /**
     * Returns whether the provider started; AnalyticsImpl passes null for did and ignores the
     * returned value.
     */
    abstract fun init(did: String?, analyticsId: String?, onCreateIntent: Intent?): Boolean

    abstract fun sendEvent(eventName: String)

    abstract fun sendEventWithAttributes(eventName: String, attributes: JSONObject)

    abstract fun onReferrerReceive(context: Context, intent: Intent)

    abstract fun sendRevenueEvent(eventName: String, analyticsRevenue: Analytics.AnalyticsRevenue)

    abstract fun sendAdRevenueEvent(analyticsAdRevenue: Analytics.AnalyticsAdRevenue)

    /**
     * AnalyticsImpl.sendAdStandardEvent always passes a non-null map, which may be empty.
     */
    open fun sendAdStandardEvent(standardEventType: StandardEventType, attributes: Map<String, Any>?) {}

    open fun sendStandardEvent(standardEventType: StandardEventType, attributes: Map<String, Any>?) {}

    open fun sendStandardRevenueEvent(standardEventType: StandardEventType, analyticsRevenue: Analytics.AnalyticsRevenue) {}

    abstract fun setCustomUserId(userId: String?)

    open fun onResume() {}

    open fun onPause() {}

    abstract fun onNewIntent(intent: Intent?)

    /**
     * Receives the map that AnalyticsImpl.setConsent has already stored; from the consent dialog
     * its keys are the four Analytics consent-type constants.
     */
    abstract fun setConsent(settings: Map<String, String>)

    abstract fun onChangeProperty(key: String, value: String)
}
