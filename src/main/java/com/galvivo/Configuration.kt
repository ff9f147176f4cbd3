/*
 * Static Java-callable getters for the core useLog flag and the fixed SDK version string.
 */
package com.galvivo

object Configuration {
    private const val HIVE_SDK_VERSION = "25.8.0"

    @JvmStatic fun getUseLog(): Boolean = com.galvivo.core.Configuration.useLog

    @JvmStatic fun getHiveSDKVersion(): String = HIVE_SDK_VERSION
}
