/*
 * Fixes the module name by default, so any implementer registers under analytics_Adjust.
 */
package com.galvivo.module.interfaces.analytics

import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface ProviderAdjust : HiveModule {
    override val hiveModuleName: String
        get() = HiveModuleName.analytics_Adjust
}
