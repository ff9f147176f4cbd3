/*
 * Serializes to an object with customAttributes and moduleSpecificAttributes, the latter keyed by
 * the lowercase provider value; AIRBRIDGE, for example, becomes "airbridge" holding
 * {"semanticAttributes": {...}}.
 */
package com.galvivo.analytics.provider.attributes

import com.galvivo.analytics.provider.AnalyticsProviderAdapter.AnalyticsProviderType
import org.json.JSONObject
import java.util.Locale

/**
 * An event's attributes: custom ones for every provider, and semantic ones per provider.
 */
data class AnalyticsAttributes(
    val customAttributes: Map<String, Any> = emptyMap(),
    val semanticAttributes: Map<AnalyticsProviderType, Map<String, Any>> = emptyMap()
) {
    fun toJson(): JSONObject {
        val moduleSpecificAttributes = JSONObject()
        // Locale.US keeps the lowercasing independent of the device locale, and providers without
        // semantic attributes get no key.
        semanticAttributes.forEach { (providerType, attributes) ->
            moduleSpecificAttributes.put(
                providerType.value.lowercase(Locale.US),
                JSONObject().put("semanticAttributes", JSONObject(attributes))
            )
        }
        return JSONObject()
            .put("customAttributes", JSONObject(customAttributes))
            .put("moduleSpecificAttributes", moduleSpecificAttributes)
    }
}
