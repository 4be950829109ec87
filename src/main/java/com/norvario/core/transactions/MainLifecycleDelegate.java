/*
 * Mirrors the activity's onCreate, onStart and onResume, with onCreate receiving the saved-state
 * Bundle.
 */
package com.norvario.core.transactions;

import android.os.Bundle;

/**
 * The main activity lifecycle steps passed on to a coordinator that needs them.
 */
public interface MainLifecycleDelegate {
    void onCreate(Bundle savedInstanceState);

    void onStart();

    void onResume();
}
