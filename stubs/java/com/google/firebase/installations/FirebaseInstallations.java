// Stand-in for Firebase Installations (com.google.firebase:firebase-installations), a Google service that is
// not rebuilt. The installation is what the stand-in FirebaseMessaging keeps in its SharedPreferences file
// (STORE): delete() removes it, and with it the installation's push token, so the next
// FirebaseMessaging.getToken() makes a new one.
package com.google.firebase.installations;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

public class FirebaseInstallations {

    /** The SharedPreferences file of the stand-in installation (its push token). */
    public static final String STORE = "firebase_standin_installation";

    private final Context context;

    private FirebaseInstallations(Context context) {
        this.context = context;
    }

    /** The installation of the default FirebaseApp; throws when FirebaseApp.initializeApp has not run. */
    public static FirebaseInstallations getInstance() {
        return new FirebaseInstallations(FirebaseApp.getInstance().getApplicationContext());
    }

    /** Deletes this installation and its tokens. */
    public Task<Void> delete() {
        // Unlike Firebase, no server is called: the local store is cleared at once and the task
        // comes back already complete.
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit().clear().commit();
        return Tasks.forResult(null);
    }
}
