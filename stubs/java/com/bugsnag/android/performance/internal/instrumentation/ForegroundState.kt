// Stand-in for the library com.bugsnag:bugsnag-android-performance, which no registry serves (a monitoring
// service that is not rebuilt here): tracks whether any activity of the app is started (in the foreground).
package com.bugsnag.android.performance.internal.instrumentation

import android.app.Activity
import android.app.Application
import android.os.Bundle

object ForegroundState : Application.ActivityLifecycleCallbacks {
    private var startedActivities = 0

    @JvmStatic
    val isInForeground: Boolean
        get() = synchronized(this) { startedActivities > 0 }

    override fun onActivityStarted(activity: Activity) {
        synchronized(this) { startedActivities++ }
    }

    override fun onActivityStopped(activity: Activity) {
        synchronized(this) { if (startedActivities > 0) startedActivities-- }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
