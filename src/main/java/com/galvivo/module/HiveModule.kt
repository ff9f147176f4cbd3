/*
 * The name is the registry key; version info maps check names to versions.
 */
package com.galvivo.module

interface HiveModule {
    val hiveModuleName: String

    fun getVersionInfo(): Map<String, String>
}
