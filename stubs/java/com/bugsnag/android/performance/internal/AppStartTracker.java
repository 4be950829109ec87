// Stand-in for the library com.bugsnag:bugsnag-android-performance, which no registry serves (a monitoring
// service that is not rebuilt here): records the steps of the app start as a span that runs from the
// moment the startup provider's class is loaded until BugsnagPerformance.start.
package com.bugsnag.android.performance.internal;

import android.os.SystemClock;

import com.bugsnag.android.performance.BugsnagPerformance;
import com.bugsnag.android.performance.Span;

public class AppStartTracker {
    private Span appStartSpan;
    private long applicationCreateNanos = -1L;

    public synchronized void onApplicationClassLoaded() {
        if (appStartSpan == null) appStartSpan = BugsnagPerformance.startSpan("AppStart/Cold");
    }

    public synchronized void onApplicationCreate() {
        onApplicationClassLoaded();
        applicationCreateNanos = SystemClock.elapsedRealtimeNanos();
    }

    /** Ends the app-start span, once. */
    public synchronized void onBugsnagPerformanceStart() {
        if (appStartSpan != null) appStartSpan.end();
    }

    public synchronized Span getAppStartSpan() {
        return appStartSpan;
    }

    /** -1 until onApplicationCreate. */
    public synchronized long getApplicationCreateNanos() {
        return applicationCreateNanos;
    }
}
