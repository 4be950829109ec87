/*
 * Shows the detail screen for one pin from a list: a static satellite map with a marker, an image
 * carousel, name, status, address, HTML content, the user's distance, a font-size slider and
 * optional alert buttons. onViewInflated reads the current pin and the full list from the
 * arguments, then calls build to wire the buttons and previous/next navigation, and then bind to
 * fill the views. The mutable pin field is the state they share. The navigation listeners replace
 * it and re-run bind, plus build and onResume when detail buttons exist, so everything on screen
 * follows the newly chosen pin. The host lifecycle is forwarded to the MapView, and onResume
 * requests the map so onMapReady can place the marker once the map has loaded.
 */
package com.norvario.core.features.sex_offenders

import android.location.Location
import android.os.Bundle
import android.util.Pair
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.ClusterManager
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.coordinators.LocationCoordinator
import com.norvario.core.base.coordinators.PermissionCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.components.CarouselView
import com.norvario.core.features.page.PageFragment
import com.norvario.core.features.webview.WebviewFragment
import com.norvario.core.manifest.builders.createDetailButtons
import com.norvario.core.models.CarouselItem
import com.norvario.core.models.OffenderWatchPin
import com.norvario.core.models.SingleDetailButton
import com.norvario.core.utility.OCVArgs
import java.io.Serializable

class SexOffendersDetailFragment : OCVFragment(), OnMapReadyCallback {
    /**
     * These views are looked up lazily on first use, so they must not be touched before the layout
     * is inflated.
     */
    private val offenderWatchImage: ImageView by lazy { findViewById(R.id.offender_watch_detail_button) }
    private val alertsButton: Button by lazy { findViewById(R.id.offender_id_alerts) }
    private val locationAlertsButton: Button by lazy { findViewById(R.id.location_based_alerts) }
    private val offenderWatchAppButton: Button by lazy { findViewById(R.id.safety_app_button) }
    private val lastOffenderClickableContainer: RelativeLayout by lazy { findViewById(R.id.last_container) }
    private val nextOffenderClickableContainer: RelativeLayout by lazy { findViewById(R.id.next_container) }
    /**
     * Set in onViewInflated before build and bind run, and reassigned by the previous/next
     * listeners.
     */
    private lateinit var pin: OffenderWatchPin
    /**
     * Assigned only in onMapReady, so the navigation listeners check isInitialized before using
     * it.
     */
    private lateinit var gMap: GoogleMap
    private lateinit var pins: ArrayList<OffenderWatchPin>
    /**
     * Nullable so that the forwarded lifecycle calls are skipped while it has not been looked up
     * yet.
     */
    private var map: MapView? = null
    /**
     * Set to true by build when both an agency ID and an offender ID are present, and cleared by
     * bind when a subtype turns the alert section off.
     */
    private var hasOffenderWatch = false
    /**
     * Read again from the arguments on every bind.
     */
    var subtypes: ArrayList<String>? = null
    private var clusterManager: ClusterManager<OffenderWatchPin>? = null
    var offenderIDURL = ""

    override fun setLayoutID() {
        layoutID = R.layout.offender_watch_detail_frag
    }

    override fun onViewInflated() {
        // Both arguments must be present with these types, or the casts throw.
        pin = arguments.get("pin") as OffenderWatchPin
        pins = arguments.get("pins") as ArrayList<OffenderWatchPin>
        map = findViewById(R.id.map_view_small)
        // build runs first so that bind's subtype checks can still hide the buttons that build has
        // just configured.
        build()
        bind()
    }

    public override fun onResume() {
        super.onResume()
        // getMapAsync is called on every resume, so onMapReady runs again and registers a fresh
        // load callback.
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
    }

    override fun onDestroy() {
        super.onDestroy()
        map?.onDestroy()
    }

    private fun setupMap(gMap: GoogleMap, pin: OffenderWatchPin) {
        val latLng = LatLng(pin.latitude, pin.longitude)

        // Clearing first leaves only the current pin's marker when the user steps between pins.
        gMap.clear()
        val marker = MarkerOptions()
            .position(latLng)
        gMap.addMarker(marker)
        gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17f))
    }


    override fun onMapReady(googleMap: GoogleMap) {

        gMap = googleMap


        // Gestures are switched off so the map acts as a fixed preview of the location.
        gMap.uiSettings.setAllGesturesEnabled(false)
        gMap.mapType = GoogleMap.MAP_TYPE_HYBRID
        gMap.isIndoorEnabled = true
        gMap.isBuildingsEnabled = true
        gMap.isMyLocationEnabled = false
        gMap.uiSettings.isMapToolbarEnabled = false
        gMap.uiSettings.setAllGesturesEnabled(false)

        // The marker and camera move wait for the map to finish loading.
        gMap.setOnMapLoadedCallback {
            setupMap(gMap, pin)
            clusterManager = ClusterManager(mAct, gMap)
        }

    }

    //Builds in any info button as well as apps button
    fun build() {

        // Used unless a non-empty "signupURL" argument replaces it.
        var signupURL = "https://www.icrimewatch.net/register"
        val detailButtons =
            arguments.get("detailButtons") as List<SingleDetailButton>?
        val detailButton =
            arguments.get("detailButton") as SingleDetailButton?
        var moddedID = 0

        if (arguments.containsKey("signupURL") && arguments["signupURL"] != "") {
            signupURL = arguments["signupURL"] as String
        }

        val offWatch = arguments["agencyID"]

        val offWatchID = pin.offenderID

        // The alert buttons are wired only when all four checks pass; in every other case the else
        // branch hides the whole section.
        if (offWatch != null && offWatch != "" && offWatchID != null && offWatchID != "") {

            hasOffenderWatch = true
            // Only the digits of the offender ID are kept before the offset is taken away, so
            // "AB1000123" becomes 1000123 - 1000000 = 123. A non-empty ID with no digits, or more
            // digits than an Int holds, gives 0.
            moddedID =
                pin.offenderID?.filter { it.isDigit() }?.toIntOrNull()?.minus(1000000) ?: 0
            // The click handler later turns this into an Int, so "0042" goes into the link as 42.
            val agencyID = offWatch as String

            // The lambda captures the local moddedID as a variable, so when the navigation
            // listeners reassign it, the link changes on the next click.
            alertsButton.setOnClickListener {
                offenderIDURL =
                    "https://www.icrimewatch.net/register_offender.php?offid=$moddedID&AgencyID=${agencyID.toInt()}"
                FragmentCoordinator.getInstance().newFragment(
                    WebviewFragment.newInstance(
                        OCVArgs(
                            Pair<String, Serializable>("title", "Offender Alerts"),
                            Pair<String, Serializable>("link", offenderIDURL)
                        ), mAct
                    )
                )
            }

            locationAlertsButton.setOnClickListener {
                FragmentCoordinator.getInstance().newFragment(
                    WebviewFragment.newInstance(
                        OCVArgs(
                            Pair<String, Serializable>("title", "Location Based Alerts"),
                            Pair<String, Serializable>("link", signupURL)
                        ), mAct
                    )
                )
            }
            offenderWatchAppButton.setOnClickListener {
                FragmentCoordinator.getInstance().newFragment(
                    PageFragment.newInstance(
                        OCVArgs(
                            Pair<String, Serializable>("title", "OffenderWatch Safety App"),
                            Pair<String, Serializable>("feed", "https://cdn.appvendor.example/apps/app00000000/public/page_offenderWatchSafetyApp.json")
                        ),
                        mAct
                    )
                )
            }
        } else {
            offenderWatchImage.visibility = View.GONE
            alertsButton.visibility = View.GONE
            locationAlertsButton.visibility = View.GONE
            offenderWatchAppButton.visibility = View.GONE
        }

        val lLayout =
            findViewById<View>(R.id.detail_button_linear_layout_offender_watch) as LinearLayout
        // Detail buttons are built only when at least one of the three sources is non-null.
        if (detailButtons != null || detailButton != null || pin.extra != null) createDetailButtons(
            mAct, lLayout,
            detailButtons,
            detailButton,
            pin.extra, arguments.get("formDetailID") as String?, pin.title
        )

        // Passes no saved state to the MapView, and this runs again each time build is called.
        map?.onCreate(null)

        // Steps to the previous pin.
        lastOffenderClickableContainer.setOnClickListener {
            //Find the previous pin, wrapping around to the end of the list
            pin = pins[(pins.size + pins.indexOf(pin) - 1) % pins.size]
            if (hasOffenderWatch) {
                moddedID = pin.offenderID?.filter { it.isDigit() }?.toIntOrNull()?.minus(1000000) ?: 0
            }

            //Rebind items on screen
            bind()
            //If we have either module, rebuild, otherwise stay simple
            if ((detailButtons != null && detailButtons.isNotEmpty()) || detailButton != null) {
                build()
                onResume()
            } else if (::gMap.isInitialized) setupMap(gMap, pin)
        }
        // Steps to the next pin.
        nextOffenderClickableContainer.setOnClickListener {
            //Find the index of the new pin
            pin = pins[(pins.size + pins.indexOf(pin) + 1) % pins.size]
            if (hasOffenderWatch) {
                moddedID = pin.offenderID?.filter { it.isDigit() }?.toIntOrNull()?.minus(1000000) ?: 0
            }

            //Rebind items on screen
            bind()
            //If we have either module, rebuild, otherwise stay simple
            if ((detailButtons != null && detailButtons.isNotEmpty()) || detailButton != null) {
                build()
                onResume()
            } else if (::gMap.isInitialized) setupMap(gMap, pin)
        }
    }

    //Sets up carousel and puts data in proper places
    fun bind() {
        // The subtype list holds flags such as "noImages" and "noOffenderwatch" that switch
        // sections off.
        subtypes = arguments["subtype"] as ArrayList<String>?
        val profileCarousel = findViewById<CarouselView>(R.id.offender_caro)
        var sideList = arrayListOf<CarouselItem>()

        if (subtypes?.contains("noImages") == true) {
            profileCarousel.visibility = View.GONE
        } else {
            profileCarousel.visibility = View.VISIBLE
            // Each image entry is cast to String and used for both fields of the carousel item.
            for (count in 0 until pin.images.size) {
                sideList.add(
                    CarouselItem(
                        pin.images[count] as String,
                        pin.images[count] as String
                    )
                )
            }
            profileCarousel.setList(sideList)
        }

        // Either flag hides the alert section and stops the navigation listeners from recomputing
        // moddedID.
        if (subtypes?.contains("noOffenderwatch") == true || subtypes?.contains("noOffenderwatchDetail") == true) {
            hasOffenderWatch = false
            offenderWatchImage.visibility = View.GONE
            alertsButton.visibility = View.GONE
            locationAlertsButton.visibility = View.GONE
            offenderWatchAppButton.visibility = View.GONE
        }

        findViewById<TextView>(R.id.offender_name_tv).text = pin.rawTitle
        findViewById<TextView>(R.id.offender_status_tv).text = pin.subtitle
        findViewById<TextView>(R.id.offender_address_tv).text = pin.address
        val detailWebView = findViewById<WebView>(R.id.offender_detail_view)
        val webViewSettings = detailWebView.settings
        // Starts at the stored preference, default 14; the slider listener replaces it once the
        // progress is set at the end of bind.
        webViewSettings.defaultFontSize = mAct.preferences.getInt("textSize", 14)
        // A transparent background lets the layout behind the web view show through.
        detailWebView.setBackgroundColor(0x00000000)
        // The HTML is loaded with no base URL, so relative links in the content have nothing to
        // resolve against.
        detailWebView.loadDataWithBaseURL(null, pin.content, "text/html", "utf-8", null)

        val locationCoordinator = LocationCoordinator.getInstance()
        locationCoordinator.getLocation()
        // The distance line is updated only when this permission call returns true; otherwise the
        // view is left unchanged.
        if (PermissionCoordinator.getInstance()
                .requestPermissionWithForce(PermissionCoordinator.getRequestCode("android.permission.ACCESS_COARSE_LOCATION"))
        ) {
            locationCoordinator.getLatLon()?.let { r ->
                val userLocation = Location("Location").apply {
                    // Throws if the coordinator returns a pair whose latitude or longitude is
                    // null.
                    latitude = r.first!!
                    longitude = r.second!!
                }
                val offenderLocation = Location("OffenderLocation").apply {
                    latitude = pin.latitude
                    longitude = pin.longitude
                }

                // distanceTo gives meters; convert to miles
                val distance = String.format("%.2f", userLocation.distanceTo(offenderLocation) * 0.000621371)
                val string = "Your distance from this location: $distance miles"
                val distanceView = findViewById<TextView>(R.id.offender_distance_TV)
                distanceView.visibility = View.VISIBLE
                distanceView.text = string
            } ?: run {
                findViewById<TextView>(R.id.offender_distance_TV).visibility = View.GONE
                Toast.makeText(context, "Couldn't get your location!", Toast.LENGTH_LONG).show()
            }
        }

        val seekBar = findViewById<SeekBar>(R.id.font_slider)
        // The slider limits the content font size to the range 12 to 36.
        seekBar.min = 12
        seekBar.max = 36
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Each change resizes the text at once and caches the value under
                // "textSize"/"detailSize" so later screens reuse it.
                detailWebView.settings.defaultFontSize = progress
                TransactionCoordinator.getInstance().cache("textSize", "detailSize", progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })

        // This is set after the listener is attached so the cached size, default 14, reaches the
        // web view through onProgressChanged.
        seekBar.progress = TransactionCoordinator.getInstance().load<Int>("textSize", "detailSize") ?: 14
    }

    override fun onClick(v: View) {

    }


    companion object {
        /**
         * Stores the args under "args" in the bundle and attaches the activity before the fragment
         * is shown.
         */
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val bean = SexOffendersDetailFragment()
            bean.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            bean.setArguments(bundle)

            return bean
        }
    }

}
