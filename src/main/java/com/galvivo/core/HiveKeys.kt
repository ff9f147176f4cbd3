/*
 * Key constants with their string forms; KEY_appId, for example, is "appid".
 */
package com.galvivo.core

enum class HiveKeys(val value: String) {
    KEY_did("did"),
    KEY_analyticsId("analytics_id"),
    KEY_serverId("server_id"),
    KEY_hiveCountry("hive_country"),
    KEY_appId("appid"),
}
