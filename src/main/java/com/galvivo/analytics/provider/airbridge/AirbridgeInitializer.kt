/*
 * An androidx.startup initializer that registers itself as the analytics module whose provider is
 * AnalyticsProviderAirbridge. Startup runs HiveCoreInitializer and HiveInitializer before create,
 * so the config and property file are loaded and the activity callbacks registered first.
 */
package com.galvivo.analytics.provider.airbridge

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.analytics.AnalyticsModule
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.HiveModuleName
import com.galvivo.module.ModuleCheckName

class AirbridgeInitializer : Initializer<AirbridgeInitializer>, AnalyticsModule {
    override val hiveModuleName: String
        get() = HiveModuleName.analytics_Airbridge

    override fun create(context: Context): AirbridgeInitializer {
        // Registration is keyed by hiveModuleName, so a second create replaces the same entry
        // instead of adding one.
        HiveModuleManager.discover(this)
        return this
    }

    override fun dependencies(): MutableList<Class<out Initializer<*>>> {
        return mutableListOf(
            HiveCoreInitializer::class.java,
            HiveInitializer::class.java,
        )
    }

    override fun getProviderModuleInstance(): AnalyticsProviderAdapter = AnalyticsProviderAirbridge

    override fun getVersionInfo(): MutableMap<String, String> =
        hashMapOf(ModuleCheckName.hive_Analytics_Airbridge to "25.8.0")
}
