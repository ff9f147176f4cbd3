/*
 * Exposes a single analytics entry point: almost every public method logs its call through
 * LoggerImpl.apiCalledLog and then forwards to AnalyticsImpl, which does the actual work. The
 * object also holds the consent-mode model. A ConsentMode is assembled with its Builder or from
 * JSON, holds ConsentForm entries that each carry a ConsentStatus, and is handed to
 * showConsentMode or showConsentModeIfRequire together with a ConsentModeListener. The revenue
 * data classes carry purchase and ad values; AnalyticsRevenue works out a numeric price from
 * whichever of its fields is filled.
 */
package com.galvivo

import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.provider.attributes.AnalyticsAttributes
import com.galvivo.base.DataModel
import com.galvivo.core.Configuration
import com.galvivo.logger.LoggerImpl
import org.json.JSONArray
import org.json.JSONObject
import java.io.Serializable
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 설명: 애널리틱스
 */
object Analytics {
    /**
     * Log tag shared by every apiCalledLog and apiReturnLog call in this object.
     */
    @JvmStatic val TAG = "Analytics"

    const val CONSENT_TYPE_AD_STORAGE                       = "ad_storage"
    const val CONSENT_TYPE_AD_USER_DATA                     = "ad_user_data"
    const val CONSENT_TYPE_AD_PERSONALIZATION               = "ad_personalization"
    const val CONSENT_TYPE_ANALYTICS_STORAGE                = "analytics_storage"

    /**
     * ConsentStatus compares only against CONSENT_GRANTED, so any stored string other than
     * "granted" counts as not granted.
     */
    const val CONSENT_GRANTED                               = "granted"
    const val CONSENT_DENIED                                = "denied"

    @Deprecated("Deprecated 4.14.0")
    @JvmStatic fun setEnableTracker(trackingType: TrackingType, isEnable: Boolean) {
        // Only the enum's value string is forwarded, so TrackingType.ADJUST reaches the same
        // provider switch as setEnableTrackerWithName("Adjust", ...).
        LoggerImpl.apiCalledLog(TAG, String.format("trackingType = %s, isEnable = %b", trackingType.value, isEnable))
        AnalyticsImpl.setEnableProvider(trackingType.value, isEnable)
    }

    /**
     * 특정 provider 의 사용여부를 설정합니다.
     *
     * @param name 설정할 provider 의 이름
     * @param isEnable 사용여부
     */
    @JvmStatic fun setEnableTrackerWithName(name: String, isEnable: Boolean) {
        LoggerImpl.apiCalledLog(TAG, String.format("name = %s, isEnable = %b", name, isEnable))
        AnalyticsImpl.setEnableProvider(name, isEnable)
    }

    /**
     * 설명: 이벤트를 전송합니다.<br/>
     *
     * @param event 전송할 이벤트
     */
    @JvmStatic fun sendEvent(event: String) {
        LoggerImpl.apiCalledLog(TAG, String.format("event = %s", event))
        AnalyticsImpl.sendEvent(event)
    }

    /**
     * 설명: 속성과 함께 이벤트를 전송합니다.<br/>
     *
     * @param event 전송할 이벤트
     * @param attributes 이벤트와 함께 전송할 속성
     */
    @JvmStatic fun sendEventWithAttributes(event: String, attributes: AnalyticsAttributes) {
        LoggerImpl.apiCalledLog(TAG, String.format("event = %s, attributes = %s", event, attributes))
        // The attributes are converted to JSON here, so AnalyticsImpl receives a JSONObject; the
        // log line uses the attributes' own toString.
        AnalyticsImpl.sendEventWithAttributes(event, attributes.toJson())
    }

    /**
     * 논리로그를 전송합니다.
     * ex) sendAnalyticsLog(Map)
     * @param logData 전송할 로그
     */
    @JvmStatic fun sendAnalyticsLog(logData: Map<String, Any?>): Boolean {
        LoggerImpl.apiCalledLog(TAG, String.format("logData = %s", logData))
        // The Boolean result comes straight from AnalyticsImpl; this wrapper adds only the log
        // line.
        return AnalyticsImpl.sendAnalyticsLog(logData)
    }

    /**
     * Send analytics log
     * @param logData log as Json
     */
    @JvmStatic fun sendAnalyticsLog(logData: JSONObject): Boolean {
        LoggerImpl.apiCalledLog(TAG, String.format("logData = %s", logData))
        return AnalyticsImpl.sendAnalyticsLog(logData)
    }

    /**
     * 설명: 튜토리얼 완료 이벤트를 전송합니다.<br/>
     */
    @JvmStatic fun sendTutorialComplete() {
        // Goes through sendEvent rather than AnalyticsImpl directly, so the predefined tutorial
        // event is logged like any custom event.
        sendEvent(AnalyticsImpl.AnalyticsDefineEvent.TUTORIAL_COMPLETE.value)
    }

    /**
     * 설명: 임의로 설정한 매출 데이터를 전송합니다.
     */
    @JvmStatic fun sendAdRevenueEvent(analyticsAdRevenue: AnalyticsAdRevenue) {
        LoggerImpl.apiCalledLog(TAG, String.format("analyticsAdRevenue = %s", analyticsAdRevenue.toString()))
        AnalyticsImpl.sendAdRevenueEvent(analyticsAdRevenue)
    }

    /**
     * 설명: 광고 표준 이벤트를 전송합니다.
     */
    @JvmStatic fun sendAdStandardEvent(adData: JSONObject) {
        LoggerImpl.apiCalledLog(TAG, String.format("adData = %s", adData.toString()))
        AnalyticsImpl.sendAdStandardEvent(adData)
    }

    @JvmStatic fun setConsent(providerName: String, settings: Map<String, String>) {
        LoggerImpl.apiCalledLog(TAG, "["+providerName+"]: " + settings)
        AnalyticsImpl.setConsent(providerName, settings)
    }

    @JvmStatic fun getConsent(providerName: String): Map<String, String> {
        LoggerImpl.apiCalledLog(TAG, "providerName: " + providerName)
        val ret = AnalyticsImpl.getConsent(providerName)
        // The returned map is logged before it is handed back, so both the request and the result
        // appear in the API log.
        LoggerImpl.apiReturnLog(TAG, ret.toString())
        return ret
    }

    /**
     * There is no backing field: each read asks AnalyticsImpl again, so two reads can differ as
     * queued logs are sent.
     */
    @JvmStatic val remainAnalyticsLogCount: Int
        get() = AnalyticsImpl.remainAnalyticsLogCount()

    @JvmStatic fun sendUserEntryFunnelsLogs(funnelTrack: String, optionTag: String) {
        // Only funnelTrack goes into the log line; optionTag is forwarded without being logged.
        LoggerImpl.apiCalledLog(TAG, String.format("funnelTrack = %s", funnelTrack))
        AnalyticsImpl.sendUserEntryFunnelsLogs(funnelTrack, optionTag)
    }

    /**    Consent Mode    */
    /**
     * class : ConsentMode
     * description : 개인정보 동의를 위한 Consent Settings 정보를 생성합니다.
     * sub class : ConsentForm, ConsentStatus
     * ConsentForm : 타사 ConsentForm Data를 저장합니다.
     * ConsentStatus : 정보
     */
    class ConsentMode private constructor(val title: String, val companyName: String, val privacyPolicy: String, val mainForm: ConsentForm?, val formList: List<ConsentForm>) {
        /**
         * Serializes the whole mode. mainForm is written only when non-null. A mode built through
         * Builder also has the main form at formList[0], so it appears both under "mainForm" and
         * inside "formList". An empty list is written as an empty array.
         */
        fun toJson(): JSONObject {
            val json = JSONObject()
            json.put("title", title)
            json.put("companyName", companyName)
            json.put("privacyPolicy", privacyPolicy)
            if (mainForm != null) {
                json.put("mainForm", mainForm.toJson())
            }
            val jsonFormList = JSONArray()
            for (form in formList) {
                jsonFormList.put(form.toJson())
            }
            json.put("formList", jsonFormList)
            return json
        }

        override fun toString(): String {
            var formString = ""
            for (form in formList) {
                formString += "    $form\n"
            }
            return "companyName: $companyName\nprivacyPolicy: $privacyPolicy\nmainForm: ${mainForm?.providerName}\nformList:\n$formString"
        }

        /**
         * Mutable holder for one provider's consent text and retention. Its consentStatus is
         * created from the providerName given to the constructor and starts with both consents
         * denied.
         */
        class ConsentForm(
            var providerName: String = "") {
            var retentionPeriod: Int = 0
            var dataUsageTitle: String = ""
            var dataUsageDescription: String = ""
            var personalizationTitle: String = ""
            var personalizationDescription: String = ""
            var consentStatus = ConsentStatus(providerName)

            /**
             * Whether a form is the main form depends only on its providerName being exactly
             * "main"; Builder relies on this to route forms.
             */
            val isMainForm: Boolean
                get() = providerName == "main"

            fun toJson(): JSONObject {
                val json = JSONObject()
                json.put("providerName", providerName)
                json.put("retentionPeriod", retentionPeriod)
                json.put("dataUsageTitle", dataUsageTitle)
                json.put("dataUsageDescription", dataUsageDescription)
                json.put("personalizationTitle", personalizationTitle)
                json.put("personalizationDescription", personalizationDescription)
                json.put("consentStatus", consentStatus.toJson())
                return json
            }

            override fun toString(): String {
                return "ConsentForm[$providerName] - " +
                        "retentionPeriod: $retentionPeriod\n" +
                        "    dataUsageTitle: $dataUsageTitle\n" +
                        "    dataUsageDescription: $dataUsageDescription\n" +
                        "    personalizationTitle: $personalizationTitle\n" +
                        "    personalizationDescription: $personalizationDescription\n"
            }

            companion object {
                fun fromJson(json: JSONObject): ConsentForm {
                    // The field reads are wrapped in runCatching, so an error part-way through
                    // still returns a form with the fields read so far and defaults for the rest.
                    return ConsentForm(json.optString("providerName")).also {
                        runCatching {
                            it.retentionPeriod = json.optInt("retentionPeriod", 0)
                            it.dataUsageTitle = json.optString("dataUsageTitle")
                            it.dataUsageDescription = json.optString("dataUsageDescription")
                            it.personalizationTitle = json.optString("personalizationTitle")
                            it.personalizationDescription = json.optString("personalizationDescription")
                            // When consentStatus is a nested object, optString returns its JSON
                            // text, which is parsed again here. Blank or unparsable text yields a
                            // fresh all-denied status named after the form's provider.
                            it.consentStatus = json.optString("consentStatus").let { status ->
                                if (status.isNotBlank())
                                    runCatching<ConsentStatus> {
                                        ConsentStatus.fromJson(JSONObject(status))
                                    }.getOrDefault(ConsentStatus(it.providerName))
                                else
                                    ConsentStatus(it.providerName)
                            }
                        }
                    }
                }
            }
        }

        class ConsentStatus(
            var providerName: String = ""
        ) {
            /**
             * A new status is denied for both purposes, with both dates at 0, until grant and
             * consent methods are called.
             */
            var consentForDataUsage = CONSENT_DENIED
            var consentForPersonalization = CONSENT_DENIED
            var consentDate = 0L
            var expiredDate = 0L

            fun isGrantedAll(): Boolean {
                // Both consentForDataUsage and consentForPersonalization must equal "granted"; one
                // denied makes this false.
                return isGrantedDataUsage() && isGrantedPersonalization()
            }

            fun isGrantedDataUsage(): Boolean {
                return consentForDataUsage == CONSENT_GRANTED
            }

            fun isGrantedPersonalization(): Boolean {
                return consentForPersonalization == CONSENT_GRANTED
            }

            fun isExpired(): Boolean {
                // Expiry is only reported for granted data usage. A denied status never counts as
                // expired, while a granted one whose expiredDate is still 0 always does, because
                // the current time is past 0.
                return isGrantedDataUsage() && Calendar.getInstance().timeInMillis > expiredDate
            }

            /**
             * Stamps consentDate with now and expiredDate with now plus retentionPeriod months.
             * For example, 12 gives one year later, and Calendar clamps month ends, so Jan 31 plus
             * 1 month becomes the last day of February. It leaves the granted or denied fields
             * alone, so the grant and deny calls are separate.
             */
            fun consent(retentionPeriod: Int) {
                Calendar.getInstance().run {
                    consentDate = timeInMillis
                    add(Calendar.MONTH, retentionPeriod)
                    expiredDate = timeInMillis
                }
            }

            fun grantDataUsage() {
                consentForDataUsage = CONSENT_GRANTED
            }

            fun grantPersonalization() {
                consentForPersonalization = CONSENT_GRANTED
            }

            fun denyDataUsage() {
                consentForDataUsage = CONSENT_DENIED
            }

            fun denyPersonalization() {
                consentForPersonalization = CONSENT_DENIED
            }

            fun toJson(): JSONObject {
                val json = JSONObject()
                json.put("providerName", providerName)
                json.put("consentForDataUsage", consentForDataUsage)
                json.put("consentForPersonalization", consentForPersonalization)
                json.put("consentDate", consentDate)
                json.put("expiredDate", expiredDate)
                return json
            }

            override fun toString(): String {
                // Both timestamps are formatted in the device's default time zone; a status never
                // consented shows the 1970 epoch for both dates.
                val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                val calendar = Calendar.getInstance().also {
                    it.timeInMillis = consentDate
                }
                val dateStr = format.format(calendar.time)
                calendar.timeInMillis = expiredDate
                val expDateStr = format.format(calendar.time)
                return "ConsentStatus[$providerName]\n" +
                        "    consentForDataUsage($consentForDataUsage)\n" +
                        "    consentForPersonalization($consentForPersonalization)\n" +
                        "    consentDate: $dateStr\n" +
                        "    expiredDate: $expDateStr\n"
            }

            companion object {
                fun fromJson(json: JSONObject): ConsentStatus {
                    return ConsentStatus(json.optString("providerName")).also {
                        // Missing keys fall back to denied and 0, and a missing providerName
                        // becomes an empty string, so any JSONObject yields a usable status.
                        it.consentForDataUsage = json.optString("consentForDataUsage", CONSENT_DENIED)
                        it.consentForPersonalization = json.optString("consentForPersonalization", CONSENT_DENIED)
                        it.consentDate = json.optLong("consentDate", 0)
                        it.expiredDate = json.optLong("expiredDate", 0)
                    }
                }
            }

        }

        /**
         * Collects settings step by step; setMainForm and addConsentForm keep the main form first
         * in formList and allow only one form named "main".
         */
        class Builder {
            private var title = ""
            /**
             * The default company name is read from Configuration when the Builder is created, not
             * when build is called.
             */
            private var companyName = Configuration.companyName
            private var privacyPolicy = ""
            private var mainForm: ConsentForm? = null
            private var formList = ArrayList<ConsentForm>()

            fun setTitle(title: String) {
                this.title = title
            }

            fun setCompanyName(companyName: String) {
                this.companyName = companyName
            }

            fun setPrivacyPolicy(url: String) {
                this.privacyPolicy = url
            }

            /**
             * Set main form
             * @param mainForm Its providerName is set to 'main' and it replaces any main form at the head of the list.
             */
            fun setMainForm(mainForm: ConsentForm) {
                // This renames the caller's own form object to "main"; the object is stored, not
                // duplicated.
                mainForm.providerName = "main"
                this.mainForm = mainForm
                // Only the first existing main form is removed before the new one is inserted at
                // index 0. For example, [main(A), x, y] becomes [main(B), x, y] after
                // setMainForm(B).
                formList.firstOrNull {
                    it.isMainForm
                }?.let {
                    formList.remove(it)
                }
                formList.add(0, mainForm)
            }

            /**
             * Add consent form
             * @param consentForm If " providerName == 'main' " then set mainForm.
             */
            fun addConsentForm(consentForm: ConsentForm) {
                // A form already named "main" replaces the current main form instead of being
                // appended, so a "main" entry read later from a JSON list overrides the "mainForm"
                // key.
                if (consentForm.isMainForm)
                    setMainForm(consentForm)
                else
                    formList.add(consentForm)
            }

            fun build(): ConsentMode {
                return ConsentMode(
                    title = title,
                    companyName = companyName,
                    privacyPolicy = privacyPolicy,
                    mainForm = mainForm,
                    formList = formList
                )
            }
        }

        companion object {

            fun fromJson(json: JSONObject?): ConsentMode? {
                // A null JSON input gives a null mode rather than an empty one.
                json ?: return null
                val builder = Builder()
                builder.setTitle(json.optString("title"))
                builder.setCompanyName(json.optString("companyName"))
                // Missing keys become empty strings here, which also replaces Configuration's
                // default company name.
                builder.setPrivacyPolicy(json.optString("privacyPolicy"))

                json.optJSONObject("mainForm")?.let {
                    builder.setMainForm(ConsentForm.fromJson(it))
                }
                // An error while reading one list entry ends the loop. Forms added before it are
                // kept and the mode is still built.
                runCatching {
                    json.optJSONArray("formList")?.let { jsonArray ->
                        for (i in 0 until jsonArray.length()) {
                            val form = ConsentForm.fromJson(jsonArray.optJSONObject(i))
                            builder.addConsentForm(form)
                        }
                    }
                }
                return builder.build()
            }
        }
    }

    /**
     * Plain ad-revenue values with zero revenue and a "USD" currency by default; AnalyticsImpl
     * receives the object as-is.
     */
    data class AnalyticsAdRevenue(
        var revenue: Double = 0.0,
        var adPlatform: String = "",
        var adUnitId: String = "",
        var adType: String = "",
        var adPlacement: String = "",
        var currency: String = "USD"
    )

    interface ConsentModeListener {
        /**
         * Receives the result and the consent statuses when the consent UI closes; both arguments
         * may be null.
         */
        fun onConsentModeDismissed(result: ResultAPI?, statusList: List<ConsentMode.ConsentStatus?>?)
    }

    @JvmStatic fun showConsentModeIfRequire(
        checkCmp: Boolean = true,
        consentMode: ConsentMode?,
        listener: ConsentModeListener
    ) {
        LoggerImpl.apiCalledLog(TAG, String.format("consentMode = %s", consentMode))
        AnalyticsImpl.showConsentModeIfRequire(checkCmp, consentMode, listener)
    }

    // region Deprecated in version 4.14.0
    @Deprecated("4.14.0.0")
    class Tracker(var trackingType: TrackingType, var name: String, var id: String, var key: String) : DataModel() {
        /**
         * Starts as an empty map per tracker; callers replace it rather than add to it.
         */
        var trackerEvents: Map<String, String> = HashMap()
    }

    @Deprecated("4.14.0.0")
    enum class TrackingType(val value: String) {
        SINGULAR("Singular"),
        ADJUST("Adjust"),
        APPSFLYER("AppsFlyer"),
    }
    // endregion

    @JvmStatic fun showConsentMode(consentMode: ConsentMode?, listener: ConsentModeListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("consentMode = %s", consentMode))
        AnalyticsImpl.showConsentMode(consentMode, listener)
    }

    data class AnalyticsRevenue(
        var pid: String? = null,
        var title: String? = null,
        var description: String? = null,
        var currency: String? = null,
        var amountMicros: Long = 0L,
        var formattedString: String? = null,
        var price: String? = null,
        var itemCount: Int = 1,
        var refId: String? = null,
        var productType: String? = null
    ) : Serializable {

        /**
         * The first usable source wins. A non-null price is parsed with the default-locale
         * NumberFormat: "1,200" in a US locale gives 1200.0. If parsing fails, every character
         * except digits and dots is stripped before conversion, so "$1.99" gives 1.99. Only when
         * price is null is amountMicros used, and only when formattedString is also the fallback
         * does it get the same stripping.
         */
        val priceDouble: Double get() {
            val priceStr = this.price
            return priceStr?.let {
                kotlin.runCatching {
                    NumberFormat.getInstance().parse(it).toDouble()
                }.getOrElse {
                    val pattern = "[^0-9.]".toRegex()
                    priceStr.replace(pattern,"").toDouble()
                }
            } ?: amountMicros.takeIf { it != 0L }?.let {
                amountMicros / 1000000.0
            } ?: formattedString?.let {
                val pattern = "[^0-9.]".toRegex()
                formattedString?.replace(pattern,"")?.toDouble()
            } ?: 0.0
        }

        /**
         * Follows the same order and fallbacks as priceDouble, but yields a Float.
         */
        fun getPriceFloat(): Float {
            val priceStr = this.price
            return priceStr?.let {
                kotlin.runCatching {
                    NumberFormat.getInstance().parse(it).toFloat()
                }.getOrElse {
                    val pattern = "[^0-9.]".toRegex()
                    priceStr.replace(pattern,"").toFloat()
                }
            } ?: amountMicros.takeIf { it != 0L }?.let {
                amountMicros / 1000000F
            } ?: formattedString?.let {
                val pattern = "[^0-9.]".toRegex()
                formattedString?.replace(pattern,"")?.toFloat()
            } ?: 0F
        }

        val revenue: Double get() {
            // Unit price times quantity, e.g. a price of "1.99" with itemCount 3 gives about 5.97.
            return priceDouble * itemCount
        }

        /**
         * Java serialization calls this private hook by name when a stream has no data for this
         * class; it resets amountMicros and itemCount to the constructor defaults.
         */
        private fun readObjectNoData(){
            amountMicros = 0
            itemCount = 1
        }

        companion object {
            private const val serialVersionUID: Long = 4325983
        }
    }
}
