/*
 * Keeps one location helper per process, bound to the first ManifestActivity it is given, and
 * passes device coordinates to registered LocationUpdateDelegate objects. Each onStart and
 * onResume calls askForLocation, which asks the fused client for its last known location. If that
 * location is null and GPS is on, it falls back to per-provider LocationManager updates. If GPS is
 * off, it shows a snackbar that can open the system location-settings dialog. The last fix is
 * cached in lat/lon so new delegates can get it at once. Adding and removing delegates is deferred
 * through Handler posts that retry while a dispatch loop has `iterating` set.
 */
package com.norvario.core.base.coordinators

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log
import android.view.KeyEvent
import androidx.core.util.Pair
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.norvario.core.error.OCVLog
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.transactions.ExtraLifecycleDelegate
import com.norvario.core.transactions.LocationUpdateDelegate
import com.norvario.core.transactions.MainLifecycleDelegate
import com.norvario.core.utility.OCVSnackbarPackage

class LocationCoordinator private constructor(val activity: ManifestActivity): MainLifecycleDelegate, ExtraLifecycleDelegate{

    companion object{

        @SuppressLint("StaticFieldLeak")
        private var instance: LocationCoordinator? = null

        /**
         * Only the first call creates the instance, so later calls with another activity are
         * ignored and the coordinator stays bound to the first one.
         */
        fun createInstance(activity: ManifestActivity){
            if(instance == null){
                instance =
                    LocationCoordinator(
                        activity
                    )
            }
        }

        /**
         * Throws NullPointerException if createInstance has not run yet.
         */
        fun getInstance(): LocationCoordinator {
            return instance!!
        }
    }

    private val manager: LocationManager

    /**
     * Being a set, adding the same delegate twice keeps one entry. It is changed only by the
     * posted runnables in addLocationUpdateDelegate and removeDelegate.
     */
    private val updates: MutableSet<LocationUpdateDelegate> = HashSet()

    /**
     * Keyed by provider name, so repeated getLocation calls reuse one listener per provider.
     */
    private val listeners = HashMap<String, LocationListener>()

    /**
     * A value of 0.0 means no fix has been cached yet.
     */
    private var lat = 0.0
    private var lon = 0.0

    private var mFusedLocationClient: FusedLocationProviderClient? = null

    /**
     * Set while a fused lastLocation request is pending and cleared in its success listener.
     * askForLocation skips new requests while it is set.
     */
    private var asked = false

    /**
     * True during each dispatch loop. The add and remove runnables reschedule themselves while it
     * is true.
     */
    @Volatile
    private var iterating = false

    @SuppressLint("MissingPermission")
    fun getLocation() {
        // If permission is not granted yet, onPermissions calls getLocation again once fine or
        // coarse location is granted.
        if (!PermissionCoordinator.getInstance().requestLocationPermissions()) {
            return
        }
        val providers = manager.getProviders(true)
        for (provider in providers) {
            // Each enabled provider gets its own listener, notified at most every 1000 ms or 50 m;
            // a later call requests again with the same listener, which replaces its request.
            activity.runOnUiThread {
                manager.requestLocationUpdates(provider, 1000, 50f, listeners.getOrPut(provider) { object: LocationListener {
                    override fun onLocationChanged(location: Location) {
                        // Live updates go to delegates but are not written to lat/lon. Only
                        // last-known fixes and fused results refresh the cache.
                        iterating = true
                        for (delegate in updates) {
                            delegate.onLocationChanged(location.latitude, location.longitude)
                        }
                        iterating = false
                    }

                    override fun onProviderDisabled(provider: String) {
                    }

                    override fun onProviderEnabled(provider: String) {
                    }

                    @Deprecated("Deprecated in Java")
                    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
                    }
                } })
                // The stored fix of each provider is sent at once, so with two enabled providers a
                // delegate can receive two fixes in a row before any live update.
                val location = manager.getLastKnownLocation(provider)
                if (location != null) {
                    iterating = true
                    for (delegate in updates) {
                        delegate.onLocationChanged(location.latitude, location.longitude)
                    }
                    lat = location.latitude
                    lon = location.longitude
                }
                // Cleared outside the null check, so the flag also resets when there is no stored
                // fix.
                iterating = false
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun getLastLocation(){
        if (!PermissionCoordinator.getInstance().requestLocationPermissions()) {
            return
        }
        asked = true
        // Depends on onCreate having created the client; otherwise the !! throws.
        mFusedLocationClient!!.lastLocation.addOnSuccessListener { location: Location? ->
            asked = false
            // The null handling runs once per delegate. With three delegates and GPS on,
            // getLocation runs three times and reuses the same listeners. With no delegates
            // registered, nothing happens at all.
            try {
                for (delegate in updates) {
                    if (location != null) {
                        delegate.onLocationChanged(location.latitude, location.longitude)
                        lat = location.latitude
                        lon = location.longitude
                    } else {
                        if (!locationEnabled()) {
                            locationNotEnabled()
                            delegate.onLocationNotFound()
                        } else {
                            getLocation()
                        }
                    }
                }
            } catch (e: Exception) {
                // An exception from any delegate stops the loop for the rest and is only logged.
                OCVLog.d("OCV - Error", e.message)
            }
        }
    }

    fun locationEnabled(): Boolean {
        // Only GPS is checked, so a device with just the network provider on counts as disabled.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    private var hasPromptedForLocationService = false
    private fun locationNotEnabled() {
        // The snackbar reappears on each null result until TURN ON is tapped. After that,
        // promptForLocationService sets the flag and both stay silent.
        if (hasPromptedForLocationService) {
            return
        }
        activity.displaySnackbar("Can't access your current location.", OCVSnackbarPackage("TURN ON") {
            promptForLocationService()
        })
    }

    /**
     * With a cached fix, the delegate gets it once, synchronously, and is not registered for later
     * updates. Without one, it is registered after a delay. Both paths then start provider
     * updates.
     */
    fun addLocationDelegate(delegate: LocationUpdateDelegate) {
        if (hasSavedLocation()) {
            delegate.onLocationChanged(lat, lon)
        } else {
            addLocationUpdateDelegate(delegate)
        }
        getLocation()
    }

    /**
     * Handler() binds to the calling thread's looper. The add runs no sooner than 100 ms later and
     * retries every 200 ms while a dispatch is in progress.
     */
    fun addLocationUpdateDelegate(delegate: LocationUpdateDelegate): Boolean {
        val handler = Handler()
        handler.postDelayed(object: Runnable {
            override fun run() {
                // When run on a non-main looper thread, lowers that thread's priority before
                // touching the set.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                }
                // Wait until no one is iterating over the delegates
                if (!iterating) {
                    updates.add(delegate)
                } else {
                    handler.postDelayed(this, 200)
                }
            }
        }, 100)
        // Evaluated before the posted add runs, so it is true unless the delegate was already in
        // the set.
        return !updates.contains(delegate)
    }

    fun askForLocation(){
        if (!asked && PermissionCoordinator.getInstance().requestLocationPermissions()) {
            getLastLocation()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before getLastLocation, which dereferences this client.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient((activity as Activity))
    }

    override fun onNewIntent(intent: Intent) {}

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return false
    }

    override fun onBackPressed(): Boolean {
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    /**
     * The first granted fine or coarse entry triggers one getLocation call. Denials do nothing.
     */
    override fun onPermissions(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val length = permissions.size
        for (i in 0..<length) {
            if ((permissions[i] == Manifest.permission.ACCESS_FINE_LOCATION || permissions[i] == Manifest.permission.ACCESS_COARSE_LOCATION) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                getLocation()
                break
            }
        }
    }

    override fun onStart() {
        askForLocation()
    }

    override fun onResume() {
        // onStart and onResume both ask, and the `asked` flag keeps the second call from starting
        // a request while the first is pending.
        askForLocation()
    }

    private fun promptForLocationService() {
        // The dialog is offered at most once per coordinator lifetime.
        if (hasPromptedForLocationService) {
            return
        }
        hasPromptedForLocationService = true

        val mGoogleApiClient = GoogleApiClient.Builder(activity as Context)
            .addApi(LocationServices.API)
            .build()
        mGoogleApiClient.connect()
        // This request is only used to check settings (high accuracy, 10 s interval, 5 s fastest);
        // no updates are requested with it.
        val locationRequest : LocationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(10000)
            .setFastestInterval(5000.toLong())
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)

        builder.setAlwaysShow(true)

        val result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build())
        result.setResultCallback { result: LocationSettingsResult? ->
            val status: Status = result!!.status
            when (status.statusCode) {
                LocationSettingsStatusCodes.SUCCESS -> {
                    Log.i("OCV - Information", "All location settings are satisfied.")
                }
                LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                    Log.i(
                        "OCV - Information",
                        "Location settings are not satisfied. Show the user a dialog to upgrade location settings "
                    )
                    try {
                        // Show the dialog by calling startResolutionForResult().
                        status.startResolutionForResult((activity as Activity), 10001)
                    } catch (e: IntentSender.SendIntentException) {
                        Log.i("OCV - Information", "PendingIntent unable to execute request.")
                    }
                }
                LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> Log.i(
                    "OCV - Information",
                    "Location settings are inadequate, and cannot be fixed here. Dialog not created."
                )
            }
        }
    }

    fun removeDelegate(delegate: LocationUpdateDelegate) {
        // Mirrors addLocationUpdateDelegate with a 200 ms first delay. If add and remove are
        // called together, the add (100 ms) runs before the remove.
        val handler = Handler()
        handler.postDelayed(object: Runnable {
            override fun run() {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                }
                if (!iterating) {
                    updates.remove(delegate)
                } else{
                    handler.postDelayed(this, 200)
                }
            }
        }, 200)
    }

    private fun hasSavedLocation(): Boolean {
        // A fix is cached only if both values are nonzero. getLatLon returns null only when both
        // are zero, so a fix at latitude 0 is returned there but is not treated as saved here.
        return lat != 0.0 && lon != 0.0
    }

    fun getLatLon(): Pair<Double, Double>? {
        return if(lat == 0.0 && lon == 0.0){
            null
        } else {
            Pair(lat, lon)
        }
    }

    init{
        // Runs after the field initializers. Registering as an extra lifecycle delegate is what
        // makes onCreate, onStart and onResume reach this class.
        val manager: Any? = activity.getSystemService(Context.LOCATION_SERVICE)
        this.manager = manager as LocationManager
        activity.addExtraLifecycleDelegate(this)
    }
}
