/*
 * AnalyticsImpl filters registered modules by this type and takes each one's provider adapter.
 */
package com.galvivo.analytics

import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.module.HiveModule

/**
 * A module that brings an analytics provider.
 */
interface AnalyticsModule : HiveModule {
    fun getProviderModuleInstance(): AnalyticsProviderAdapter
}
