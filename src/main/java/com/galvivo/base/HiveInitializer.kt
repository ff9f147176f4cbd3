/*
 * Runs through androidx.startup after HiveCoreInitializer, as dependencies requires; without this
 * registration HiveActivity gets no lifecycle callbacks.
 */
package com.galvivo.base

import android.app.Application
import android.content.Context
import androidx.startup.Initializer
import com.galvivo.HiveActivity
import com.galvivo.core.HiveCoreInitializer

/**
 * Registers the activity callbacks that HiveActivity keeps the recent activity from.
 */
class HiveInitializer : Initializer<HiveInitializer> {
    override fun create(context: Context): HiveInitializer {
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(HiveActivity)
        return this
    }

    override fun dependencies(): MutableList<Class<out Initializer<*>>> = mutableListOf(HiveCoreInitializer::class.java)
}
