// Stand-in for Firebase (com.google.firebase:firebase-common), a Google service that is not rebuilt: under
// Robolectric there is no google-services configuration and no Google Play services. It keeps only what the
// app calls: initializeApp(Context) makes the process's default app (kept with the application context),
// which FirebaseMessaging and FirebaseInstallations (stand-ins too) use for their storage.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** The default app; made on the first call, and again for another application (a new process). */
    public static synchronized FirebaseApp initializeApp(Context context) {
        // Unlike Firebase, no google-services options are read, so this never returns null, and a
        // different application context replaces the default app instead of keeping it.
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (defaultApp == null || defaultApp.applicationContext != application) {
            defaultApp = new FirebaseApp(application);
        }
        return defaultApp;
    }

    /** The default app; throws, as Firebase does, when initializeApp has not run in this process. */
    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
