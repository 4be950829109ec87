/*
 * Starts performance tracking at startup. Loading the class reports that the application class has
 * loaded. onCreate registers ForegroundState for activity callbacks and attaches the Application
 * to the instrumented app state. It then tells the startup tracker that application creation
 * happened.
 */
package com.bugsnag.android.performance.internal.startup

import android.app.Application
import android.content.Context
import com.bugsnag.android.performance.BugsnagPerformance
import com.bugsnag.android.performance.internal.AppStartTracker
import com.bugsnag.android.performance.internal.instrumentation.ForegroundState

class BugsnagPerformanceProvider: AbstractStartupProvider() {
    companion object {
        init {
            BugsnagPerformance.reportApplicationClassLoaded()
        }
    }

    private val startupTracker: AppStartTracker get() = BugsnagPerformance.instrumentedAppState.startupTracker

    override fun onCreate(): Boolean {
        (context?.applicationContext as? Application)?.let { app ->
            app.registerActivityLifecycleCallbacks(ForegroundState)
            BugsnagPerformance.instrumentedAppState.attach(app)
        }
        startupTracker.onApplicationCreate()
        return true
    }
}
