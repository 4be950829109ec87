// Stand-in for the library com.bugsnag:bugsnag-android-performance, which no registry serves (a monitoring
// service that is not rebuilt here). It starts and ends spans and keeps the most recent finished ones in
// memory (getFinishedSpans); nothing is delivered to a server.
package com.bugsnag.android.performance;

import com.bugsnag.android.performance.internal.InstrumentedAppState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public final class BugsnagPerformance {

    private static final int MAX_FINISHED_SPANS = 100;

    /** The app-wide instrumentation: the startup tracker and the attached Application. */
    public static final InstrumentedAppState instrumentedAppState = new InstrumentedAppState();

    private static final ArrayDeque<Span> finishedSpans = new ArrayDeque<>();
    private static volatile PerformanceConfiguration configuration;

    private BugsnagPerformance() {
    }

    public static void start(PerformanceConfiguration config) {
        configuration = config;
        instrumentedAppState.getStartupTracker().onBugsnagPerformanceStart();
    }

    public static PerformanceConfiguration getConfiguration() {
        return configuration;
    }

    public static Span startViewLoadSpan(ViewType viewType, String viewName) {
        return new Span("ViewLoad/" + viewType.name() + "/" + viewName);
    }

    public static Span startSpan(String name) {
        return new Span(name);
    }

    /** Called from the provider's static initializer, the earliest point of the process start. */
    public static void reportApplicationClassLoaded() {
        instrumentedAppState.getStartupTracker().onApplicationClassLoaded();
    }

    static void spanEnded(Span span) {
        synchronized (finishedSpans) {
            // At most 100 ended spans are kept, so the 101st drops the oldest. The library batches
            // ended spans for delivery to Bugsnag, and it has no getFinishedSpans.
            if (finishedSpans.size() == MAX_FINISHED_SPANS) finishedSpans.removeFirst();
            finishedSpans.addLast(span);
        }
    }

    public static List<Span> getFinishedSpans() {
        synchronized (finishedSpans) {
            return new ArrayList<>(finishedSpans);
        }
    }
}
