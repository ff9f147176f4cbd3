/*
 * Checks core rules that need no server. These cover PropertyManager's stored properties, the
 * device key, how device-management settings are read from Configuration.metaDataJson, how
 * AnalyticsRevenue derives its price, and the JSON round trip of ConsentMode.
 */
package com.galvivo

import com.galvivo.Analytics.ConsentMode
import com.galvivo.authv4.devicemanagement.DeviceManagement
import com.galvivo.core.Configuration
import com.galvivo.core.PropertyManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    @Before
    fun start() {
        TestHost.start()
    }

    @Test
    fun propertyManagerKeepsAndRemovesAcrossInstances() {
        // Values that are set and written on one instance must be readable from a new getInstance
        // for the same file. A written remove must drop only that key.
        PropertyManager.getInstance("test.dat").apply { set("a", "1"); set("b", "2"); write() }
        PropertyManager.getInstance("test.dat").apply {
            assertEquals("1", get("a"))
            remove("a")
            write()
        }
        assertNull(PropertyManager.getInstance("test.dat").get("a"))
        assertEquals("2", PropertyManager.getInstance("test.dat").get("b"))
    }

    @Test
    fun deviceKeyIsKeptAndVerified() {
        // The key is a 64-character string stored under "key" in hivedevicemgt.dat. verifyKey
        // accepts it and rejects another string of the same length.
        val key = DeviceManagement.key

        assertEquals(64, key.length)
        assertTrue(PropertyManager.getInstance("hivedevicemgt.dat").get("key")!!.isNotBlank())
        assertTrue(DeviceManagement.verifyKey(key))
        assertFalse(DeviceManagement.verifyKey("0".repeat(64)))
    }

    @Test
    fun mgtFlagAndCountFollowMetadataThenStorage() {
        // With no metadata the flag is null and the count defaults to 1. A "1" string reads as
        // true. A non-numeric count falls back to 1, while the flag missing from that metadata
        // still reads as the earlier true. A false flag reads as false.
        Configuration.metaDataJson = JSONObject()
        assertNull(DeviceManagement.getMgtFlag())
        assertEquals(1, DeviceManagement.getMgtCount())

        Configuration.metaDataJson = JSONObject().put("device_mgt_flag", "1").put("device_mgt_count", 5)
        assertEquals(true, DeviceManagement.getMgtFlag())
        assertEquals(5, DeviceManagement.getMgtCount())

        Configuration.metaDataJson = JSONObject().put("device_mgt_count", "many")
        assertEquals(true, DeviceManagement.getMgtFlag())
        assertEquals(1, DeviceManagement.getMgtCount())

        Configuration.metaDataJson = JSONObject().put("device_mgt_flag", false)
        assertEquals(false, DeviceManagement.getMgtFlag())
    }

    @Test
    fun revenuePriceFollowsPriceThenMicrosThenFormattedString() {
        // A price string wins over micros: 1.99 times 3 items gives 5.97. Symbols and grouping
        // commas are dropped, so ₩1,200 gives 1200. Micros come before the formatted string, so
        // 1,990,000 gives 1.99. With nothing set, the price is 0.
        assertEquals(5.97, Analytics.AnalyticsRevenue(price = "1.99", amountMicros = 5_000_000, itemCount = 3).revenue, 1e-9)
        assertEquals(1200.0, Analytics.AnalyticsRevenue(price = "₩1,200").priceDouble, 1e-9)
        assertEquals(1.99, Analytics.AnalyticsRevenue(amountMicros = 1_990_000, formattedString = "$5.00").priceDouble, 1e-9)
        assertEquals(5.0, Analytics.AnalyticsRevenue(formattedString = "$5.00").priceDouble, 1e-9)
        assertEquals(0.0, Analytics.AnalyticsRevenue().priceDouble, 1e-9)
    }

    @Test
    fun consentModeSurvivesJsonRoundTrip() {
        val mode = ConsentMode.Builder().apply {
            setTitle("Privacy")
            setMainForm(ConsentMode.ConsentForm().apply { dataUsageTitle = "All" })
            addConsentForm(ConsentMode.ConsentForm("Adjust").apply {
                retentionPeriod = 6
                consentStatus.grantDataUsage()
                consentStatus.consent(6)
            })
        }.build()

        // The JSON is turned into text and parsed again, so the copy shares no objects with the
        // original.
        val copy = ConsentMode.fromJson(JSONObject(mode.toJson().toString()))!!

        assertEquals(mode.toJson().toString(), copy.toJson().toString())
        assertEquals(2, copy.formList.size)
        // The main form comes back named "main" at index 0, and the Adjust form keeps its granted,
        // unexpired status.
        assertEquals("main", copy.mainForm?.providerName)
        assertTrue(copy.formList[1].consentStatus.isGrantedDataUsage())
        assertFalse(copy.formList[1].consentStatus.isExpired())
    }
}
