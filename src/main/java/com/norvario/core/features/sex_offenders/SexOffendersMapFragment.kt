/*
 * Shows a set of offender pins on a Google map as clusters, and lets the user search them, switch
 * map type, recenter and open a detail screen for a pin or a cluster. onViewInflated reads the
 * pins, subtype flags and county from the arguments and wires up the buttons. onResume forwards
 * the lifecycle to the MapView and asks for the map. onMapReady configures the map and, once it
 * has loaded, setUpClusterer builds a fresh ClusterManager and hands it to addItems, which adds
 * the pins and picks the first camera position. The search box runs the same path with a filtered
 * subset, so gMap, clusterManager and latLngBound are shared by all of these steps.
 */
package com.norvario.core.features.sex_offenders

import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.clustering.ClusterManager
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.coordinators.LocationCoordinator
import com.norvario.core.base.coordinators.PermissionCoordinator
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.models.OffenderWatchCountyObject
import com.norvario.core.models.OffenderWatchPin
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair
import net.steamcrafted.materialiconlib.MaterialIconView
import java.io.Serializable
import java.util.Locale
import java.util.Vector

class SexOffendersMapFragment : OCVFragment(), OnMapReadyCallback {
    private var ready: Boolean = false
    private var map: MapView? = null
    private var gMap: GoogleMap? = null
    /**
     * Full pin list from the arguments; search filters from it, and a single-pin tap passes all of
     * it to the detail screen as "pins".
     */
    private var markers: List<OffenderWatchPin> = Vector()
    private var clusterManager: ClusterManager<OffenderWatchPin>? = null
    private lateinit var county: OffenderWatchCountyObject
    private lateinit var subtypes: ArrayList<String>
    /**
     * Bounds of the located pins from the last addItems call that had a non-null map; null until
     * then, which makes the center-pins button use its fallback box.
     */
    private var latLngBound: LatLngBounds? = null
    private var agencyID: String? = null
    private val results = Vector<OffenderWatchPin>()
    private val locationCoordinator = LocationCoordinator.getInstance()
    /**
     * Default link, replaced by a non-empty "signupURL" argument and passed on to detail screens
     * and the overlay dialog.
     */
    private var signupURL = "https://www.icrimewatch.net/register"

    override fun setLayoutID() {
        layoutID = R.layout.offender_watch_map_frag
    }

    /**
     * getMapAsync runs on every resume, so onMapReady runs again and restores gMap, which onPause
     * clears.
     */
    override fun onResume() {
        super.onResume()
        map?.onResume()
        map?.getMapAsync(this)
    }

    override fun onStart() {
        super.onStart()
        map?.onStart()
    }

    override fun onStop() {
        super.onStop()
        map?.onStop()
    }

    override fun onPause() {
        super.onPause()
        map?.onPause()
        // While paused, gMap is null, so the button handlers and addItems leave the camera alone.
        gMap = null
    }

    override fun onDestroy() {
        super.onDestroy()
        map?.onDestroy()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        gMap = googleMap

        // The my-location layer is turned on only when the permission check returns true; the
        // built-in button is hidden below because the fragment's own button recenters.
        if (PermissionCoordinator.getInstance().requestLocationPermissions()) {
            gMap!!.isMyLocationEnabled = true
        }

        gMap!!.isIndoorEnabled = true
        gMap!!.isBuildingsEnabled = true
        gMap!!.uiSettings.isMapToolbarEnabled = false
        gMap!!.uiSettings.isMyLocationButtonEnabled = false

        // Clustering waits until the map has loaded and always uses the full markers list, so each
        // resume rebuilds the clusters from every pin and drops any search filter.
        gMap!!.setOnMapLoadedCallback {
            setUpClusterer(googleMap, markers)
        }

        gMap!!.setOnMapClickListener {
        }
    }

    /**
     * A pin at exactly 0,0 counts as having no location and is skipped. i counts the pins that are
     * kept, and the camera moves only if i > 0. With "userZoom" and permission, it zooms to 15 on
     * the user. With "fitZoom", it fits the pin bounds with 100 px padding. Otherwise it zooms to
     * 10 on the county centre. Example: three pins, one at 0,0, give i = 2 and bounds spanning the
     * other two.
     */
    private fun addItems(markers: List<OffenderWatchPin>) {
        clusterManager?.clearItems()
        val builder = LatLngBounds.Builder()
        var i = 0
        for (pin in markers) {
            // If location was not provided
            if (pin.latitude == 0.0 && pin.longitude == 0.0) {
                continue
            }

            builder.include(LatLng(pin.latitude, pin.longitude))
            i++
            results.add(pin)
            clusterManager?.addItem(pin)
        }
        if (i > 0) {
            if (gMap != null) {
                val bounds = builder.build()
                if (subtypes.contains("userZoom") && PermissionCoordinator.getInstance().requestLocationPermissions()) {
                    // Get user location
                    locationCoordinator.getLocation()
                    // If this forced coarse-location request returns false, the camera stays put
                    // and no toast is shown.
                    if (PermissionCoordinator.getInstance().requestPermissionWithForce(PermissionCoordinator.getRequestCode(android.Manifest.permission.ACCESS_COARSE_LOCATION))) {
                        val userLocation = locationCoordinator.getLatLon()

                        if (userLocation != null) {
                            // Both parts of the pair are asserted non-null; a pair with a null
                            // part throws here.
                            val lat = userLocation.first!!
                            val lng = userLocation.second!!

                            val latlng = LatLng(lat, lng)

                            gMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 15f))
                        } else {
                            Toast.makeText(
                                context,
                                "Couldn't get your location!",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                } else if (subtypes.contains("fitZoom")) {
                    gMap?.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100))
                } else {
                    val latlng = LatLng(county.latitude, county.longitude)
                    gMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 10f))
                }
                // Stored on every branch, including the user and county zooms, so the center-pins
                // button can still frame all located pins.
                latLngBound = bounds
            }
        }
    }

    /**
     * Each call makes a new ClusterManager and clears the map, removing markers left by the
     * previous one. The click listeners and renderer are set before addItems and cluster(), and
     * the map's info-window, camera-idle and marker listeners are pointed at the manager. That way
     * panning re-clusters and marker taps reach the listeners below.
     */
    private fun setUpClusterer(gMap: GoogleMap?, markers: List<OffenderWatchPin>) {
        // This parameter shadows the field; a search made while paused passes null and returns
        // here.
        if (gMap == null) return
        clusterManager = ClusterManager(mAct, gMap)

        gMap?.clear()

        // A single-pin tap sends the tapped pin plus the unfiltered markers list, along with the
        // detail-related arguments.
        clusterManager?.setOnClusterItemClickListener {
            FragmentCoordinator.getInstance().newFragment(
                SexOffendersDetailFragment.newInstance(
                    OCVArgs(
                        SerialPair("pin", it),
                        SerialPair("pins", this.markers as Serializable),
                        SerialPair("subtype", subtypes),
                        SerialPair("signupURL", signupURL),
                        SerialPair("formDetailID", arguments.get("formDetailID")),
                        SerialPair("detailButtons", arguments.get("detailButtons")),
                        SerialPair("detailButton", arguments.get("detailButton")),
                        SerialPair("agencyID", arguments.get("agencyID")),
                    ),
                    mAct,
                )
            )
            // Returning true consumes the tap, so the map's default marker behaviour does not run.
            true
        }

        // A cluster tap sends the cluster's items as "pins" and whichever item its collection
        // yields first as "pin".
        clusterManager?.setOnClusterClickListener {
            FragmentCoordinator.getInstance().newFragment(
                SexOffendersDetailFragment.newInstance(
                    OCVArgs(
                        SerialPair("pin", ArrayList(it.items)[0]),
                        SerialPair("pins", ArrayList(it.items)),
                        SerialPair("subtype", subtypes),
                        SerialPair("signupURL", signupURL),
                        SerialPair("formDetailID", arguments.get("formDetailID")),
                        SerialPair("detailButtons", arguments.get("detailButtons")),
                        SerialPair("detailButton", arguments.get("detailButton")),
                        SerialPair("agencyID", arguments.get("agencyID")),
                    ),
                    mAct,
                )
            )
            true
        }

        // The renderer gets the pin bitmap, the "CLUSTER" label and the subtype flags.
        clusterManager?.renderer =
            OffenderClusterRenderer(
                mAct,
                gMap!!,
                clusterManager!!,
                BitmapFactory.decodeResource(mAct.resources, R.drawable.pin),
                "CLUSTER",
                subtypes
            )
        gMap?.setOnInfoWindowClickListener(clusterManager)
        gMap?.setOnCameraIdleListener(clusterManager)
        gMap?.setOnMarkerClickListener(clusterManager)

        addItems(markers)

        clusterManager!!.cluster()
        ready = true
    }

    /**
     * Resolves the theme's foregroundColor attribute so the layer, export and my-location buttons
     * share one tint.
     */
    override fun onViewInflated() {
        val typedValue = TypedValue()
        val theme: Resources.Theme = mAct.theme
        theme.resolveAttribute(R.attr.foregroundColor, typedValue, true)

        // Initialize
        map = findViewById<MapView>(R.id.map_view)
        val layerButton = findViewById<MaterialIconView>(R.id.layers_button)
        val exportPins = findViewById<ImageButton>(R.id.center_pins_button)
        val myLocationButton = findViewById<MaterialIconView>(R.id.center_me_button)
        val searchContainer = findViewById<RelativeLayout>(R.id.button_container)
        val searchView = findViewById<EditText>(R.id.offender_search)
        val offenderWatchOverlay = findViewById<ImageButton>(R.id.offender_watch_overlay_button)

        mAct.updateBGToAppColor(findViewById(R.id.searchBar))
        mAct.updateBGToAppColor(searchContainer)

        layerButton.setColor(typedValue.data)
        exportPins.setColorFilter(PorterDuffColorFilter(typedValue.data, PorterDuff.Mode.SRC_ATOP))
        myLocationButton.setColor(typedValue.data)

        // pins, subtype and county are cast without checks; a missing or mistyped value throws.
        // subtypes and county are lateinit, so later reads depend on this block having run.
        arguments?.let {
            markers = it.get("pins") as List<OffenderWatchPin>
            subtypes = it.get("subtype") as ArrayList<String>
            county = it.get("county") as OffenderWatchCountyObject
            // agencyID is set only when the argument is present and not empty.
            if (it["agencyID"] != null && it["agencyID"] != "") {
                agencyID = it["agencyID"] as String
            }
            if (it.containsKey("signupURL") && it["signupURL"] != "") {
                signupURL = it["signupURL"] as String
            }
        }

        // The overlay button shows only with an agency ID and neither "noOffenderwatch" nor
        // "noOffenderwatchMap" in the subtypes.
        if (agencyID.isNullOrEmpty()) {
            offenderWatchOverlay.visibility = View.GONE
        } else {
            if (subtypes.contains("noOffenderwatch") || subtypes.contains("noOffenderwatchMap")) {
                offenderWatchOverlay.visibility = View.GONE
            } else {
                offenderWatchOverlay.visibility = View.VISIBLE
            }
        }

        // onCreate is called with no saved state; it must run before the onStart and onResume
        // calls forwarded to the MapView.
        map?.apply {
            onCreate(null)
        }

        // Cycle satellite -> normal -> hybrid -> satellite
        layerButton.setOnClickListener {
            // Any type other than satellite or normal, such as terrain, goes to satellite; with
            // gMap null the tap does nothing.
            val mapType = gMap?.mapType
            if (mapType == GoogleMap.MAP_TYPE_SATELLITE) {
                gMap?.mapType = GoogleMap.MAP_TYPE_NORMAL
            } else if (mapType == GoogleMap.MAP_TYPE_NORMAL) {
                gMap?.mapType = GoogleMap.MAP_TYPE_HYBRID
            } else {
                gMap?.mapType = GoogleMap.MAP_TYPE_SATELLITE
            }
        }
        // Frames latLngBound with 100 px padding, or a fixed fallback box if no pins have been
        // framed yet.
        exportPins.setOnClickListener {
            gMap?.apply {
                animateCamera(
                    CameraUpdateFactory.newLatLngBounds(
                        latLngBound ?: LatLngBounds(
                            LatLng(24.52, -124.74),
                            LatLng(49.38, -66.94)
                        ), 100
                    )
                )
            }
        }
        // Unlike the "userZoom" start, this keeps the current zoom and only moves the centre; a
        // null location shows a toast.
        myLocationButton.setOnClickListener {
            locationCoordinator.getLocation()
            if (PermissionCoordinator.getInstance().requestPermissionWithForce(PermissionCoordinator.getRequestCode(android.Manifest.permission.ACCESS_COARSE_LOCATION))) {
                val userLocation = locationCoordinator.getLatLon()

                userLocation?.let {
                    val lat = it.first!!
                    val lng = it.second!!

                    val latlng = LatLng(lat, lng)

                    gMap?.animateCamera(CameraUpdateFactory.newLatLng(latlng))
                } ?: Toast.makeText(
                    context,
                    "Couldn't get your location!",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        // Opens the overlay dialog with the current signupURL.
        offenderWatchOverlay.setOnClickListener {
            OCVDialog.createOffenderOverlayDialog(signupURL, mAct)
        }

        // Runs only on the keyboard's search action. A pin matches when its rawTitle, subtitle or
        // address contains the term, lowercased with the English locale; for example, "Main"
        // matches the address "12 main st". An empty term matches every pin. The subset goes
        // through setUpClusterer, so the camera follows the addItems rules, and latLngBound
        // changes only if the subset has located pins.
        searchView.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(
                textView: TextView?,
                actionId: Int,
                keyEvent: KeyEvent?
            ): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    val searchTerm = textView?.text.toString()

                    val filteredMarkers = Vector<OffenderWatchPin>()

                    for (pin in markers) {
                        if (pin.rawTitle.lowercase(Locale.ENGLISH).contains(
                                searchTerm.lowercase(
                                    Locale.ENGLISH
                                )
                            ) ||
                            pin.subtitle.lowercase(Locale.ENGLISH).contains(
                                searchTerm.lowercase(
                                    Locale.ENGLISH
                                )
                            ) ||
                            pin.address.lowercase(Locale.ENGLISH).contains(
                                searchTerm.lowercase(
                                    Locale.ENGLISH
                                )
                            )
                        ) {

                            filteredMarkers.addElement(pin)
                        }
                    }

                    setUpClusterer(gMap, filteredMarkers)

                    // Returning true marks the search as handled; other editor actions return
                    // false and keep their default handling.
                    return true
                }
                return false
            }
        })

        // Called last, after the arguments are read and every listener is attached.
        finishLoading()
    }

    override fun onClick(v: View?) {

    }

    /**
     * The args go into a Bundle under "args", and coordinatorAct is set before the fragment is
     * shown.
     */
    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment =
            SexOffendersMapFragment().apply {
                coordinatorAct = activity
                setArguments(Bundle().apply {
                    putSerializable("args", args)
                })
            }
    }
}
