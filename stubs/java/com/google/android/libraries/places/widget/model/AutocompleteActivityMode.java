// Stand-in for the Google Places SDK (com.google.android.libraries.places), which no served
// version provides: only the members this app calls, written from its callers.
package com.google.android.libraries.places.widget.model;

/** How the autocomplete screen is shown. */
public enum AutocompleteActivityMode {
    FULLSCREEN,
    OVERLAY
}
