/*
 * Helpers that read the app's version name through the core's stored context and flatten a JSON
 * object.
 */
package com.galvivo.base

import com.galvivo.core.HiveCoreInitializer
import org.json.JSONObject

object Android {
    val appVersion: String
        get() = HiveCoreInitializer.initContext.let {
            // A null versionName becomes an empty string, and HiveCoreInitializer must have set
            // initContext first.
            it.packageManager.getPackageInfo(it.packageName, 0).versionName ?: ""
        }

    /**
     * The object's top-level entries; null gives an empty map.
     */
    fun jsonToMap(json: JSONObject?): Map<String, Any> =
        json?.keys()?.asSequence()?.associateWith { json.get(it) } ?: emptyMap()
}
