/*
 * Lowercase keys; AirbridgeInitializer, for example, reports its version under
 * hive_Analytics_Airbridge.
 */
package com.galvivo.module

/**
 * Names in the version-info maps.
 */
object ModuleCheckName {
    const val hive_Analytics_Adjust = "hive_analytics_adjust"
    const val hive_Analytics_Airbridge = "hive_analytics_airbridge"
    const val adjust_Sdk = "adjust_sdk"
    const val hive_Authv4_Device_Management = "hive_authv4_device_management"
}
