/*
 * Fixed hiveModuleName values, the keys under which HiveModuleManager stores each module.
 */
package com.galvivo.module

object HiveModuleName {
    const val analytics_Adjust = "Analytics_Adjust"
    const val analytics_Airbridge = "Analytics_Airbridge"
    const val authV4_Device_Management = "AuthV4_Device_Management"
    const val authV4_Identity_Verification = "AuthV4_Identity_Verification"
}
