/*
 * A later module with the same hiveModuleName replaces the earlier one, and iteration follows
 * first registration order.
 */
package com.galvivo.module

/**
 * The modules that registered themselves, by name.
 */
object HiveModuleManager {
    val modules = LinkedHashMap<String, HiveModule>()

    fun discover(module: HiveModule) {
        modules[module.hiveModuleName] = module
    }
}
