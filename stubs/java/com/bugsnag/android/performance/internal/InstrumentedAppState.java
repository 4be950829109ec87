// Stand-in for the library com.bugsnag:bugsnag-android-performance, which no registry serves (a monitoring
// service that is not rebuilt here): the app-wide instrumentation state, its startup tracker and the
// Application it is attached to.
package com.bugsnag.android.performance.internal;

import android.app.Application;

public class InstrumentedAppState {
    private final AppStartTracker startupTracker = new AppStartTracker();
    private Application application;

    public AppStartTracker getStartupTracker() {
        return startupTracker;
    }

    public Application getApplication() {
        return application;
    }

    public void attach(Application application) {
        this.application = application;
    }
}
