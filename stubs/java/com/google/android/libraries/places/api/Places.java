// Stand-in for the Google Places SDK (com.google.android.libraries.places), which no served
// version provides: only the members this app calls, written from its callers.
package com.google.android.libraries.places.api;

import android.content.Context;

/** Holds the API key the autocomplete screen would use; set once per process. */
public final class Places {
    private static String apiKey;

    private Places() {
    }

    public static synchronized void initialize(Context context, String key) {
        apiKey = key;
    }

    public static synchronized boolean isInitialized() {
        return apiKey != null;
    }

    /** Creating a client requires {@link #initialize} first, as with the library. */
    public static synchronized void createClient(Context context) {
        if (apiKey == null) {
            throw new IllegalStateException("Places must be initialized first.");
        }
    }
}
