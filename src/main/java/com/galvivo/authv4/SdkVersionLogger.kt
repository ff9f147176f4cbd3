/*
 * Writes one info-level log block under the tag "Hive" with literal core and protocol versions
 * beside the SDK version read from Configuration at call time.
 */
package com.galvivo.authv4

import com.galvivo.logger.LoggerImpl

class SdkVersionLogger {
    fun invoke() {
        val hiveSDKVersion: String = com.galvivo.Configuration.getHiveSDKVersion()
        LoggerImpl.i("Hive", "\n" +
                "\n" +
                "=== Hive Core Version ===\n" +
                "Hive Core = 25.8.0\n" +
                "Hive Protocol = 25.8.0\n" +
                "\n" +
                "=== SDK Version ===\n" +
                "\n" +
                "Hive SDK = $hiveSDKVersion\n")
    }
}
