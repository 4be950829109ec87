// Robolectric shadow for the maps' check of Google Play services (play-services-base's GooglePlayServicesUtil):
// the host's "com.google.android.gms" package that StartHarness installs holds the maps stand-in
// (stubs/java/com/google/android/gms/maps/internal/CreatorImpl.java), but no Google-signed APK, so the library's
// signature check would refuse it. Play services count as available when that package is installed, and missing
// otherwise, as the library answers without them. GoogleApiAvailability (location, sign-in) is not shadowed.
package com.norvario.core;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServicesUtil.class)
public class ShadowGooglePlayServicesUtil {

    /**
     * minApkVersion is not looked at, so any installed version of the package counts.
     */
    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        try {
            // Flags 0 asks for no extra data, because only whether the package exists matters; a
            // missing package makes getPackageInfo throw NameNotFoundException.
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
