/*
 * An AndroidX Startup initializer that registers this module with HiveModuleManager and forces the
 * Adjust provider singleton to initialize. It declares the core and base Hive initializers as
 * dependencies, so they run first. It hands out that singleton as the analytics provider and
 * reports version entries for this module and the Adjust SDK.
 */
package com.galvivo.analytics.provider.adjust

import android.content.Context
import androidx.startup.Initializer
import com.adjust.sdk.Util
import com.galvivo.analytics.AnalyticsModule
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.analytics.ProviderAdjust

class AdjustInitializer : Initializer<AdjustInitializer>, ProviderAdjust, AnalyticsModule {
    override fun create(context: Context): AdjustInitializer {
        HiveModuleManager.discover(this)
        // touch the provider object so it gets initialized
        AnalyticsProviderAdjust.let { }
        return this
    }

    override fun dependencies(): MutableList<Class<out Initializer<*>>> {
        return mutableListOf(
            HiveCoreInitializer::class.java,
            HiveInitializer::class.java,
        )
    }

    override fun getProviderModuleInstance(): AnalyticsProviderAdapter = AnalyticsProviderAdjust

    override fun getVersionInfo(): MutableMap<String, String> {
        val versionInfo = hashMapOf<String, String>()
        versionInfo.put(ModuleCheckName.hive_Analytics_Adjust, "25.8.0")
        // If reading the SDK version throws, the map keeps only the module's own entry.
        runCatching {
            versionInfo.put(ModuleCheckName.adjust_Sdk, Util.getSdkVersion())
        }

        return versionInfo
    }
}
