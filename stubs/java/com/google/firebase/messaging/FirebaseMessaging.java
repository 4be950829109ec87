// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), a Google service that is
// not rebuilt: under Robolectric there is no Google Play services to issue a token or deliver a push.
// getToken() gives the install's push token: made once (random) and kept in the installation's
// SharedPreferences (FirebaseInstallations.STORE) until deleteToken() or FirebaseInstallations.delete().
// As with Firebase, the task's listeners run on the main thread. No push is ever delivered.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallations;

import java.util.UUID;

public class FirebaseMessaging {

    private static final String TOKEN_KEY = "token";

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    /** Messaging of the default FirebaseApp; throws when FirebaseApp.initializeApp has not run. */
    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    /** This install's push token, made on the first call. */
    public Task<String> getToken() {
        // Unlike Firebase, no server is asked: the token is a local random string, and the task
        // comes back already successful.
        synchronized (FirebaseMessaging.class) {
            SharedPreferences store = store();
            String token = store.getString(TOKEN_KEY, null);
            if (token == null) {
                token = "standin-fcm-" + UUID.randomUUID();
                store.edit().putString(TOKEN_KEY, token).commit();
            }
            return Tasks.forResult(token);
        }
    }

    /** Deletes the push token; the next getToken() makes a new one. */
    public Task<Void> deleteToken() {
        synchronized (FirebaseMessaging.class) {
            // Only the local copy is removed; nothing is unregistered with a server.
            store().edit().remove(TOKEN_KEY).commit();
        }
        return Tasks.forResult(null);
    }

    private SharedPreferences store() {
        return context.getSharedPreferences(FirebaseInstallations.STORE, Context.MODE_PRIVATE);
    }
}
