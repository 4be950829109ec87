// Stand-in for the library com.bugsnag:bugsnag-android-performance, which no registry serves (a monitoring
// service that is not rebuilt here): the kind of view a view-load span measures.
package com.bugsnag.android.performance;

public enum ViewType {
    /**
     * Only FRAGMENT is defined, where the library also has ACTIVITY.
     */
    FRAGMENT
}
