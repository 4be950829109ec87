package com.norvario.core.base.coordinators

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.norvario.core.base.CoordinatorActivity

/**
 * Asks for runtime permissions through the activity. Each permission has a request code
 * ([getRequestCode]) under which it is asked for and under which its answer comes back to the
 * activity's lifecycle delegates (onPermissions); a request for several permissions answers
 * under the one code it was made with. The request methods return true when the
 * permission is already granted; otherwise they ask for it and return false.
 */
class PermissionCoordinator private constructor(val activity: CoordinatorActivity) {

    // Permissions asked for in this process; requestPermission asks for each only once, so that
    // callers running on every start or resume do not ask again after the user has answered.
    private val asked: MutableSet<String> = HashSet()

    fun isGranted(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Asks at once for every permission of [requestCodes] that is not granted yet. The system
     * takes one request at a time, under one code, so all the answers come back together under
     * the first code of [requestCodes].
     */
    fun requestPermissions(vararg requestCodes: Int) {
        val missing = requestCodes.map { getPermission(it) }.filter { !isGranted(it) }
        if (missing.isEmpty()) {
            return
        }
        asked.addAll(missing)
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), requestCodes[0])
    }

    /** True if the permission is granted; otherwise asks for it (once per run of the app) and returns false. */
    fun requestPermission(requestCode: Int): Boolean {
        val permission = getPermission(requestCode)
        if (isGranted(permission)) {
            return true
        }
        if (asked.add(permission)) {
            ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
        }
        return false
    }

    /** True if the permission is granted; otherwise asks for it again, even if asked before, and returns false. */
    fun requestPermissionWithForce(requestCode: Int): Boolean {
        val permission = getPermission(requestCode)
        if (isGranted(permission)) {
            return true
        }
        asked.add(permission)
        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
        return false
    }

    /** True if fine or coarse location is granted; otherwise asks for both (once per run of the app) and returns false. */
    fun requestLocationPermissions(): Boolean {
        if (isGranted(Manifest.permission.ACCESS_FINE_LOCATION) || isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return true
        }
        val permissions = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .filter { !asked.contains(it) }
        if (permissions.isNotEmpty()) {
            asked.addAll(permissions)
            ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), getRequestCode(permissions[0]))
        }
        return false
    }

    companion object {
        // Request codes start here; the activity accepts codes of up to 16 bits
        private const val FIRST_REQUEST_CODE = 100

        // Index i holds the permission of request code FIRST_REQUEST_CODE + i
        private val codes: MutableList<String> = ArrayList()

        @SuppressLint("StaticFieldLeak")
        private var instance: PermissionCoordinator? = null

        @JvmStatic
        fun createInstance(activity: CoordinatorActivity) {
            instance = PermissionCoordinator(activity)
        }

        /** Throws if createInstance has not run yet. */
        @JvmStatic
        fun getInstance(): PermissionCoordinator {
            return instance!!
        }

        /** The request code of [permission]; the same permission always gets the same code. */
        @JvmStatic
        @Synchronized
        fun getRequestCode(permission: String): Int {
            var index = codes.indexOf(permission)
            if (index < 0) {
                codes.add(permission)
                index = codes.size - 1
            }
            return FIRST_REQUEST_CODE + index
        }

        @Synchronized
        private fun getPermission(requestCode: Int): String {
            return codes[requestCode - FIRST_REQUEST_CODE]
        }
    }
}
