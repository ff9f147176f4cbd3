/*
 * Providers are not stored: each call rebuilds the list from HiveModuleManager's analytics
 * modules, so a module discovered later is included in the next call. HiveActivity drives
 * initProviders, onResume and onPause, and the public send methods fan each event out to every
 * provider. Consent-mode choices are kept as one JSON array in Property and turned into
 * per-provider consent maps. Analytics logs go through a locked in-memory queue that a single
 * background thread drains.
 */
package com.galvivo.analytics

import android.app.Activity
import android.app.AlertDialog
import android.widget.CheckBox
import android.widget.LinearLayout
import com.galvivo.Analytics
import com.galvivo.Analytics.ConsentMode
import com.galvivo.Analytics.ConsentMode.ConsentStatus
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.analytics.provider.AnalyticsProviderAdapter.StandardEventType
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.core.HttpClient
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * Hands Analytics' calls to the registered providers, keeps consent, and queues the analytics logs.
 */
object AnalyticsImpl {
    /**
     * Prefix joined with a provider name, as in "analytics.consent.<providerName>", to key that
     * provider's consent map in Property.
     */
    private const val KEY_CONSENT = "analytics.consent."
    /**
     * Key of the whole consent-mode status list, stored as a JSON array of ConsentStatus objects.
     */
    private const val KEY_CONSENT_STATUS = "analytics.consent_status"

    /**
     * Names of events the SDK defines, each with its lowercase event string in value.
     */
    enum class AnalyticsDefineEvent(val value: String) {
        TUTORIAL_COMPLETE("tutorial_complete"),
    }

    /** The providers of the discovered analytics modules. */
    private val providers: List<AnalyticsProviderAdapter>
        get() = HiveModuleManager.modules.values.filterIsInstance<AnalyticsModule>().map { it.getProviderModuleInstance() }

    /**
     * First provider whose type value equals name exactly, case included; null when none matches
     * or no analytics module is registered, and only that first match is ever touched.
     */
    private fun provider(name: String) = providers.firstOrNull { it.providerType.value == name }

    internal fun initProviders(activity: Activity) {
        // The analytics id is read or created before any provider starts, so every provider's init
        // gets the same id; did is always passed as null and init's result is ignored.
        val analyticsId = Configuration.getAnalyticsId()
        providers.forEach { it.init(null, analyticsId, activity.intent) }
    }

    internal fun onResume() = providers.forEach { it.onResume() }

    internal fun onPause() = providers.forEach { it.onPause() }

    /**
     * @param name a provider type's value, e.g. "Adjust"; an unknown name changes nothing.
     */
    fun setEnableProvider(name: String, isEnable: Boolean) {
        provider(name)?.setEnableTracker(isEnable)
    }

    /**
     * Sent to every provider whatever its isEnable state; each provider decides for itself whether
     * a disabled tracker drops the event.
     */
    fun sendEvent(event: String) = providers.forEach { it.sendEvent(event) }

    fun sendEventWithAttributes(event: String, attributes: JSONObject) =
        providers.forEach { it.sendEventWithAttributes(event, attributes) }

    fun sendAdRevenueEvent(analyticsAdRevenue: Analytics.AnalyticsAdRevenue) =
        providers.forEach { it.sendAdRevenueEvent(analyticsAdRevenue) }

    /**
     * @param adData "standardEventType": a StandardEventType value, "ad_click" or "ad_impression";
     * "attributes": an object handed on as the event's attributes. An unknown type is dropped.
     */
    fun sendAdStandardEvent(adData: JSONObject) {
        // Matches the string exactly against the StandardEventType values, so a missing key or an
        // uppercase name such as "AD_CLICK" returns without sending anything.
        val type = StandardEventType.values().firstOrNull { it.value == adData.optString("standardEventType") } ?: return
        // A missing or non-object attributes entry becomes an empty map, so providers never get
        // null here.
        val attributes = Android.jsonToMap(adData.optJSONObject("attributes"))
        providers.forEach { it.sendAdStandardEvent(type, attributes) }
    }

    fun setConsent(providerName: String, settings: Map<String, String>) {
        // The settings are stored and written to disk before any provider is told, so they persist
        // even when no loaded provider has that name.
        Property.INSTANCE.setValue(KEY_CONSENT + providerName, JSONObject(settings).toString())
        Property.INSTANCE.writeProperties()
        provider(providerName)?.setConsent(settings)
    }

    fun getConsent(providerName: String): Map<String, String> {
        // No stored entry gives an empty map; a stored value that is not a JSON object makes
        // JSONObject throw JSONException.
        val json = Property.INSTANCE.getValue(KEY_CONSENT + providerName)?.let { JSONObject(it) } ?: return emptyMap()
        return json.keys().asSequence().associateWith { json.getString(it) }
    }

    // region Consent Mode
    private fun keptConsentStatuses(): List<ConsentStatus> {
        // Defaults to an empty array when nothing is stored, so the first run yields an empty
        // list.
        val json = JSONArray(Property.INSTANCE.getValue(KEY_CONSENT_STATUS, "[]"))
        return (0 until json.length()).map { ConsentStatus.fromJson(json.getJSONObject(it)) }
    }

    /**
     * No dialog when every form has a kept status that has not expired, nor when checkCmp is set
     * outside the EEA; then the listener gets the kept statuses.
     */
    fun showConsentModeIfRequire(checkCmp: Boolean, consentMode: ConsentMode?, listener: Analytics.ConsentModeListener) {
        if (consentMode != null) {
            val kept = keptConsentStatuses()
            // A form needs the dialog when no kept status for its provider is still unexpired; for
            // example, if only a "main" status is kept, a form for any other provider makes the
            // dialog required.
            val required = consentMode.formList.any { form ->
                kept.none { it.providerName == form.providerName && !it.isExpired() }
            }
            // checkCmp with a non-EEA country skips the dialog even when a form is required; the
            // listener then gets the kept list, which may lack that form's provider.
            if (!required || (checkCmp && !Configuration.isEEACountry())) {
                listener.onConsentModeDismissed(ResultAPI(), kept)
                return
            }
        }
        // A null consentMode falls through to showConsentMode, which reports InvalidParam with
        // errorCode -1.
        showConsentMode(consentMode, listener)
    }

    /**
     * A dialog on the recent activity with a data-usage and a personalization choice per form. OK keeps
     * the choices and applies each provider form's to its provider.
     */
    fun showConsentMode(consentMode: ConsentMode?, listener: Analytics.ConsentModeListener) {
        if (consentMode == null) {
            listener.onConsentModeDismissed(ResultAPI(-1, ResultAPI.Code.InvalidParam, "consentMode is null"), null)
            return
        }
        // getRecentActivity throws if no activity has been created or resumed yet.
        val activity = HiveActivity.getRecentActivity()
        // The dialog is built and shown on the UI thread, so the listener is called later from the
        // button handlers on that thread, not before this method returns.
        activity.runOnUiThread {
            val layout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            // Each form maps to its pair of checkboxes, the first for data usage and the second
            // for personalization, pre-checked from the form's current consentStatus.
            val choices = consentMode.formList.associateWith { form ->
                Pair(
                    consentCheckBox(activity, layout, form.dataUsageTitle, form.dataUsageDescription, form.consentStatus.isGrantedDataUsage()),
                    consentCheckBox(activity, layout, form.personalizationTitle, form.personalizationDescription, form.consentStatus.isGrantedPersonalization())
                )
            }
            // Not cancelable, so back presses and outside taps do not close it; the listener hears
            // only from OK or Cancel.
            AlertDialog.Builder(activity)
                .setTitle(consentMode.title)
                .setMessage(listOf(consentMode.companyName, consentMode.privacyPolicy).filter { it.isNotBlank() }.joinToString("\n"))
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val statusList = choices.map { (form, boxes) ->
                        ConsentStatus(form.providerName).apply {
                            // Each new status gets an explicit grant or deny for both choices,
                            // then consent is called with the form's retentionPeriod, and it
                            // replaces the form's consentStatus so a reopened dialog starts from
                            // these choices.
                            if (boxes.first.isChecked) grantDataUsage() else denyDataUsage()
                            if (boxes.second.isChecked) grantPersonalization() else denyPersonalization()
                            consent(form.retentionPeriod)
                        }.also { form.consentStatus = it }
                    }
                    // The new list replaces every kept status, including ones for providers that
                    // are not in this consentMode.
                    Property.INSTANCE.setValue(KEY_CONSENT_STATUS, JSONArray(statusList.map { it.toJson() }).toString())
                    Property.INSTANCE.writeProperties()
                    // The "main" status is kept but applied to no provider; every other status
                    // goes through setConsent, which also stores it under KEY_CONSENT plus its
                    // provider name.
                    statusList.filter { it.providerName != "main" }.forEach {
                        // Data usage drives the ad storage, ad user data and analytics storage
                        // types; personalization drives only ad personalization.
                        setConsent(it.providerName, mapOf(
                            Analytics.CONSENT_TYPE_AD_STORAGE to it.consentForDataUsage,
                            Analytics.CONSENT_TYPE_AD_USER_DATA to it.consentForDataUsage,
                            Analytics.CONSENT_TYPE_ANALYTICS_STORAGE to it.consentForDataUsage,
                            Analytics.CONSENT_TYPE_AD_PERSONALIZATION to it.consentForPersonalization,
                        ))
                    }
                    // Reported only after the statuses are stored and applied, with the same list
                    // that was saved.
                    listener.onConsentModeDismissed(ResultAPI(), statusList)
                }
                .setNegativeButton(android.R.string.cancel) { _, _ ->
                    listener.onConsentModeDismissed(ResultAPI(-1, ResultAPI.Code.Cancel, "consent canceled"), null)
                }
                .show()
        }
    }

    private fun consentCheckBox(activity: Activity, layout: LinearLayout, title: String, description: String, checked: Boolean) =
        CheckBox(activity).apply {
            // A blank title or description is dropped so no empty line appears; a title "Ads" with
            // a blank description gives just "Ads".
            text = listOf(title, description).filter { it.isNotBlank() }.joinToString("\n")
            isChecked = checked
            // Each box is added to the layout as it is built, so boxes appear in form order, data
            // usage before personalization.
            layout.addView(this)
        }
    // endregion

    // region Analytics Log
    private val analyticsLogQueue = ArrayList<JSONObject>()
    /**
     * A single thread runs drains one after another, so two posts never overlap; each accepted log
     * queues one drain, and a drain after an earlier success may find the queue empty and do
     * nothing.
     */
    private val analyticsLogSender = Executors.newSingleThreadExecutor()

    fun sendAnalyticsLog(logData: Map<String, Any?>): Boolean = sendAnalyticsLog(JSONObject(logData))

    /**
     * Queues the log and sends the queue in the background; an empty log is refused.
     */
    fun sendAnalyticsLog(logData: JSONObject): Boolean {
        // An empty object is refused before queuing; true means only that the log was queued, not
        // that it was delivered.
        if (logData.length() == 0) return false
        // All queue access is under the queue's own lock, which the calling thread and the sender
        // thread share.
        synchronized(analyticsLogQueue) { analyticsLogQueue.add(logData) }
        analyticsLogSender.execute { sendQueuedAnalyticsLogs() }
        return true
    }

    fun sendUserEntryFunnelsLogs(funnelTrack: String, optionTag: String) {
        // Both keys are always put, so this log is never refused as empty.
        sendAnalyticsLog(JSONObject().put("funnelTrack", funnelTrack).put("optionTag", optionTag))
    }

    /** The logs not yet accepted by the server. */
    fun remainAnalyticsLogCount(): Int = synchronized(analyticsLogQueue) { analyticsLogQueue.size }

    private fun sendQueuedAnalyticsLogs() {
        // Takes a snapshot so the lock is not held during the network call; logs added meanwhile
        // wait for their own drain.
        val logs = synchronized(analyticsLogQueue) { analyticsLogQueue.toList() }
        if (logs.isEmpty()) return
        // Only a 200 removes exactly the posted logs; any other status or an exception leaves them
        // queued for the next drain, so after a 500 the next sendAnalyticsLog posts the old and
        // the new log together.
        runCatching { HttpClient.postJson(Configuration.analyticsLogUrl, JSONArray(logs).toString()).first }
            .onSuccess { code ->
                if (code == 200) synchronized(analyticsLogQueue) { analyticsLogQueue.removeAll(logs.toSet()) }
            }
            .onFailure { LoggerImpl.d("[AnalyticsImpl] analytics log not sent: $it") }
    }
    // endregion
}
