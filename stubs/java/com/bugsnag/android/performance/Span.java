// Stand-in for the library com.bugsnag:bugsnag-android-performance, which no registry serves (a monitoring
// service that is not rebuilt here): one timed operation. end() stamps its end time and hands it to
// BugsnagPerformance, which keeps the finished spans in memory (nothing is sent anywhere).
package com.bugsnag.android.performance;

import android.os.SystemClock;

public class Span {
    private final String name;
    private final long startTimeNanos;
    private long endTimeNanos = -1L;

    Span(String name) {
        this.name = name;
        this.startTimeNanos = SystemClock.elapsedRealtimeNanos();
    }

    public String getName() {
        return name;
    }

    public long getStartTimeNanos() {
        return startTimeNanos;
    }

    /** -1 until end() is called. */
    public long getEndTimeNanos() {
        return endTimeNanos;
    }

    /** Only the first call counts. */
    public synchronized void end() {
        if (endTimeNanos >= 0) return;
        endTimeNanos = SystemClock.elapsedRealtimeNanos();
        BugsnagPerformance.spanEnded(this);
    }

    @Override
    public String toString() {
        return name + (endTimeNanos < 0 ? " (open)" : " " + (endTimeNanos - startTimeNanos) / 1_000_000L + "ms");
    }
}
