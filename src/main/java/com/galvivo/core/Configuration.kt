/*
 * load fills these fields once from the JSON asset; a missing key leaves an empty string, false or
 * an empty object, but the asset itself must exist or load throws. Other code reads the public
 * fields directly. getAnalyticsId stores its generated id through Property, so Property.load must
 * have run before it is called.
 */
package com.galvivo.core

import android.content.Context
import com.galvivo.base.Property
import com.galvivo.core.configuration.HiveZoneType
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

/**
 * The SDK's settings, read from the config asset at HiveCoreInitializer.
 */
object Configuration {
    private const val CONFIG_ASSET = "hive_config.json"
    private const val KEY_ANALYTICS_ID = "analytics.id"
    /**
     * Thirty two-letter country codes, checked by isEEACountry.
     */
    private val EEA_COUNTRIES = setOf(
        "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
        "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO"
    )

    var companyName = ""
    var adjustKey = ""
    var airbridgeKey = ""
    var airbridgeAppName = ""
    var airbridgeSecretId = ""
    var airbridgeSecret = ""
    var zone = HiveZoneType.REAL
    var serverId = ""
    var hiveCountry = ""
    var appId = ""
    var market = ""
    var useLog = false
    var analyticsLogUrl = ""
    var deviceServerUrl = ""
    /** Each provider's object, by its type value ("Adjust", "Airbridge"). */
    var providers = JSONObject()
    internal var metaDataJson: JSONObject? = null

    internal fun load(context: Context) {
        // A missing asset throws an IOException and text that is not JSON throws JSONException,
        // both of which escape HiveCoreInitializer.create.
        val json = JSONObject(context.assets.open(CONFIG_ASSET).bufferedReader().use { it.readText() })
        companyName = json.optString("companyName")
        adjustKey = json.optString("adjustKey")
        airbridgeKey = json.optString("airbridgeKey")
        airbridgeAppName = json.optString("airbridgeAppName")
        airbridgeSecretId = json.optString("airbridgeSecretId")
        airbridgeSecret = json.optString("airbridgeSecret")
        // With the "real" default and uppercasing, "sandbox" maps to SANDBOX; a name outside the
        // enum makes valueOf throw IllegalArgumentException.
        zone = HiveZoneType.valueOf(json.optString("zone", "real").uppercase(Locale.US))
        serverId = json.optString("serverId")
        hiveCountry = json.optString("hiveCountry")
        appId = json.optString("appId")
        market = json.optString("market")
        // A missing value gives false.
        useLog = json.optBoolean("useLog")
        analyticsLogUrl = json.optString("analyticsLogUrl")
        deviceServerUrl = json.optString("deviceServerUrl")
        providers = json.optJSONObject("providers") ?: JSONObject()
        metaDataJson = json.optJSONObject("metaData")
    }

    /**
     * JvmName stops this method clashing on the JVM with the getter generated for hiveCountry.
     */
    @JvmName("hiveCountryOf")
    fun getHiveCountry(): String = hiveCountry

    /**
     * Case-insensitive on the stored country, so "de" counts as EEA.
     */
    fun isEEACountry(): Boolean = hiveCountry.uppercase(Locale.US) in EEA_COUNTRIES

    fun getMetaData(): JSONObject? = metaDataJson

    /**
     * Made once and kept in Property.
     */
    fun getAnalyticsId(): String {
        // A stored blank id counts as missing and is replaced with a new UUID, which is written at
        // once so later launches reuse it.
        Property.INSTANCE.getValue(KEY_ANALYTICS_ID)?.takeIf { it.isNotBlank() }?.let { return it }
        val analyticsId = UUID.randomUUID().toString()
        Property.INSTANCE.setValue(KEY_ANALYTICS_ID, analyticsId)
        Property.INSTANCE.writeProperties()
        return analyticsId
    }
}
