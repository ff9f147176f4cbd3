/*
 * Drives the Analytics facade and checks what the Adjust and Airbridge providers log under their
 * own tags, since the Airbridge SDK here only logs and Adjust is switched offline. The tests cover
 * how each provider maps event names, turning providers off and on by name or by the deprecated
 * enum, event attributes, ad revenue and ad standard events, and per-provider consent.
 */
package com.galvivo

import com.galvivo.analytics.provider.AnalyticsProviderAdapter.AnalyticsProviderType
import com.galvivo.analytics.provider.adjust.AnalyticsProviderAdjust
import com.galvivo.analytics.provider.airbridge.AnalyticsProviderAirbridge
import com.galvivo.analytics.provider.attributes.AnalyticsAttributes
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    @Before
    fun start() {
        TestHost.start()
    }

    @Test
    fun mappedEventsReachEachProviderAndUnmappedAreDropped() {
        // Only mapped names reach a provider. Tutorial completion shows up as the Adjust token
        // tut001 and as Airbridge's tutorial category, while the unmapped name leaves no line at
        // all.
        Analytics.sendEvent("unmapped_event")
        Analytics.sendTutorialComplete()

        TestHost.awaitLog("Adjust", "(event'tut001')")
        TestHost.awaitLog("Airbridge", "trackEvent airbridge.tutorial.complete")
        assertFalse(ShadowLog.getLogsForTag("Adjust").any { "unmapped" in it.msg })
        assertFalse(ShadowLog.getLogsForTag("Airbridge").any { "unmapped" in it.msg })
    }

    @Test
    fun disabledProviderSendsNothingAndUnknownNameChangesNothing() {
        // An unknown tracker name must be ignored, leaving both providers enabled.
        Analytics.setEnableTrackerWithName("Unknown", false)
        assertTrue(AnalyticsProviderAdjust.isEnable() && AnalyticsProviderAirbridge.isEnable())

        Analytics.setEnableTrackerWithName("Airbridge", false)
        @Suppress("DEPRECATION")
        Analytics.setEnableTracker(Analytics.TrackingType.ADJUST, false)
        Analytics.sendEvent("level_up")
        TestHost.awaitLog("Airbridge", "disableSDK")
        // Waits so that a late trackEvent or lvl002 line would already be logged before the test
        // asserts that it is absent.
        Thread.sleep(500)
        assertFalse(ShadowLog.getLogsForTag("Airbridge").any { "trackEvent" in it.msg })
        assertFalse(ShadowLog.getLogsForTag("Adjust").any { "lvl002" in it.msg })

        Analytics.setEnableTrackerWithName("Adjust", true)
        Analytics.setEnableTrackerWithName("Airbridge", true)
        Analytics.sendEvent("level_up")
        TestHost.awaitLog("Adjust", "(event'lvl002')")
        TestHost.awaitLog("Airbridge", "trackEvent level_up")
    }

    @Test
    fun eventAttributesReachAdjustAndAirbridge() {
        // Custom attributes go to every provider, while semantic ones go only to the provider type
        // they are keyed by. Adjust is expected to log the number 3 as the string "3".
        val attributes = AnalyticsAttributes(
            customAttributes = mapOf("stage" to 3),
            semanticAttributes = mapOf(AnalyticsProviderType.AIRBRIDGE to mapOf("action" to "clear"))
        )
        Analytics.sendEventWithAttributes("level_up", attributes)

        TestHost.awaitLog("Adjust", "\"stage\":\"3\"")
        TestHost.awaitLog("Airbridge", "trackEvent level_up semanticAttributes={action=clear} customAttributes={stage=3}")
    }

    @Test
    fun adRevenueAndAdStandardEventsReachProviders() {
        // Ad revenue of 1.5 from AdX reaches Adjust as ad_revenue with the source adx_sdk, and
        // reaches Airbridge as adImpression. The ad_click standard event becomes
        // airbridge.adClick, with its attributes passed on as custom ones.
        Analytics.sendAdRevenueEvent(Analytics.AnalyticsAdRevenue(1.5, "AdX", "unit1", "banner", "home"))
        Analytics.sendAdStandardEvent(JSONObject().put("standardEventType", "ad_click").put("attributes", JSONObject().put("ad_unit_id", "unit1")))

        TestHost.awaitLog("Adjust", "(ad_revenue)")
        TestHost.awaitLog("Adjust", "adx_sdk")
        TestHost.awaitLog("Airbridge", "trackEvent airbridge.adImpression semanticAttributes={value=1.5, adPartners={AdX=")
        TestHost.awaitLog("Airbridge", "trackEvent airbridge.adClick semanticAttributes=null customAttributes={ad_unit_id=unit1}")
    }

    @Test
    fun consentIsAppliedAndKept() {
        // Consent starts empty for each provider, and setConsent changes only the named one. The
        // Adjust line shows the granted ad_user_data as "1" and the unset ad_personalization as
        // "0".
        val settings = mapOf(Analytics.CONSENT_TYPE_AD_USER_DATA to Analytics.CONSENT_GRANTED)
        assertEquals(emptyMap<String, String>(), Analytics.getConsent("Adjust"))

        Analytics.setConsent("Adjust", settings)

        assertEquals(settings, Analytics.getConsent("Adjust"))
        assertEquals(emptyMap<String, String>(), Analytics.getConsent("Airbridge"))
        TestHost.awaitLog("Adjust", "\"ad_user_data\":\"1\",\"ad_personalization\":\"0\"")
    }
}
