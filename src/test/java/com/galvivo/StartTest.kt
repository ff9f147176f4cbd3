/*
 * Starts the host once and checks what the manifest's initializers left behind: the configured app
 * id, an initialized HiveActivity, both analytics modules registered with HiveModuleManager, each
 * provider's start-up log, and the version numbers reported by the modules and by
 * SdkVersionLogger.
 */
package com.galvivo

import com.galvivo.analytics.provider.adjust.AdjustInitializer
import com.galvivo.authv4.SdkVersionLogger
import com.galvivo.authv4.devicemanagement.DeviceManagement
import com.galvivo.core.Configuration
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.HiveModuleName
import com.galvivo.module.ModuleCheckName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startRunsInitializersAndProviders() {
        TestHost.start()

        assertEquals("com.belrivex.dkr.and", Configuration.appId)
        assertTrue(HiveActivity.isActivityInitialized())
        val adjust = HiveModuleManager.modules[HiveModuleName.analytics_Adjust] as AdjustInitializer
        assertTrue(HiveModuleManager.modules.containsKey(HiveModuleName.analytics_Airbridge))
        TestHost.awaitLog("Adjust", "abc123def456")
        TestHost.awaitLog("Airbridge", "initializeSDK app=dkr token=airbridge-app-token")

        assertEquals("25.8.0", adjust.getVersionInfo()[ModuleCheckName.hive_Analytics_Adjust])
        // The Adjust SDK version is compared only after its "android" prefix, so just the number
        // must match.
        assertEquals("5.0.1", adjust.getVersionInfo()[ModuleCheckName.adjust_Sdk]?.substringAfter("android"))
        assertEquals("25.8.0", DeviceManagement.getVersionInfo()[ModuleCheckName.hive_Authv4_Device_Management])
        SdkVersionLogger().invoke()
        assertTrue(ShadowLog.getLogsForTag("Hive").any { "Hive SDK = 25.8.0" in it.msg })
    }
}
