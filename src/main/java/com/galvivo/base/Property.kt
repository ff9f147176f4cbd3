/*
 * Wraps one PropertyManager for a fixed file name. Values set with setValue stay in memory until
 * writeProperties saves them. INSTANCE is set by load, which HiveCoreInitializer calls after
 * Configuration.load; reading INSTANCE earlier throws.
 */
package com.galvivo.base

import com.galvivo.core.PropertyManager

/**
 * The SDK's own property file.
 */
class Property private constructor(private val propertyManager: PropertyManager) {
    fun getValue(key: String): String? = propertyManager.get(key)

    fun getValue(key: String, defaultValue: String): String = propertyManager.get(key) ?: defaultValue

    fun setValue(key: String, value: String) {
        propertyManager.set(key, value)
    }

    fun writeProperties() {
        propertyManager.write()
    }

    companion object {
        private const val PROPERTY_FILE = "hive.properties"

        lateinit var INSTANCE: Property
            private set

        internal fun load() {
            INSTANCE = Property(PropertyManager.getInstance(PROPERTY_FILE))
        }
    }
}
