/*
 * Receives Android activity lifecycle callbacks once HiveInitializer registers it, and forwards
 * resume and pause to AnalyticsImpl so the providers follow the foreground activity.
 */
package com.galvivo

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.galvivo.analytics.AnalyticsImpl

/**
 * Keeps the most recent activity; the first one created starts the analytics providers.
 */
object HiveActivity : Application.ActivityLifecycleCallbacks {
    /**
     * Unset until the first onActivityCreated or onActivityResumed; getRecentActivity throws
     * UninitializedPropertyAccessException before then, so callers check isActivityInitialized
     * first.
     */
    private lateinit var recentActivity: Activity

    fun isActivityInitialized(): Boolean = ::recentActivity.isInitialized

    fun getRecentActivity(): Activity = recentActivity

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Read before assigning, since the assignment itself would make the check true; this keeps
        // initProviders to a single call for the life of this object.
        val first = !isActivityInitialized()
        recentActivity = activity
        if (first) AnalyticsImpl.initProviders(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        recentActivity = activity
        AnalyticsImpl.onResume()
    }

    /**
     * recentActivity is not cleared here or in onActivityDestroyed, so it keeps the last created
     * or resumed activity.
     */
    override fun onActivityPaused(activity: Activity) {
        AnalyticsImpl.onPause()
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
