/*
 * Has no dependencies, so androidx.startup can run it before the initializers that list it.
 */
package com.galvivo.core

import android.annotation.SuppressLint
import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.Property

/**
 * Runs first: keeps the application context, reads the config asset and opens the SDK's property file.
 */
class HiveCoreInitializer : Initializer<HiveCoreInitializer> {
    override fun create(context: Context): HiveCoreInitializer {
        // Stored first because Property.load reaches initContext through
        // PropertyManager.getInstance.
        initContext = context.applicationContext
        Configuration.load(initContext)
        Property.load()
        return this
    }

    override fun dependencies(): MutableList<Class<out Initializer<*>>> = mutableListOf()

    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var initContext: Context
    }
}
