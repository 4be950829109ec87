/*
 * Shows a map feed's pins on a Google map, clustered, with buttons to switch the map type, center
 * on the user, search and filter pins, show a legend and drop user pins. onViewInflated reads the
 * feed, wires every button and starts the MapView; onResume asks for the map, and onMapReady
 * stores it in gMap and, once the map has loaded, hands either the full pin list or the feed's
 * filtered pins to setUpClusterer. setUpClusterer calls addItems, which refills the cluster
 * manager and moves the camera. Filter choices live in the feed object and are changed in place by
 * the search dialog. The camera target and zoom are cached under "map" while the fragment is
 * hidden and restored when it is shown again.
 */
package com.norvario.core.features.map_2

import android.Manifest
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.SpinnerAdapter
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.google.maps.android.clustering.ClusterManager
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.coordinators.LocationCoordinator
import com.norvario.core.base.coordinators.PermissionCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.base.recycler.BaseAdapter
import com.norvario.core.base.recycler.BaseViewHolder
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.MapPoint
import com.norvario.core.models.MapV4Feed
import com.norvario.core.models.PinType
import com.norvario.core.models.parseMapExtra
import com.norvario.core.utility.OCVArgs

import java.text.SimpleDateFormat
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Locale
import java.util.Vector

import net.steamcrafted.materialiconlib.MaterialIconView

import org.json.JSONObject

/**
 * Fragment using GoogleMap controller
 * @param args
 * - mapFeed is required for this fragment and refers to the MapV4Feed object
 * - subtypes: ArrayList<String> of display options such as userZoom and noClustering
 */
class MapViewFragment2: OCVFragment(), OnMapReadyCallback {

    /**
     * Set in onViewInflated; until then every forwarded lifecycle call on it does nothing.
     */
    private var map: MapView? = null
    /**
     * Set in onMapReady and cleared in onPause, so button handlers and setUpClusterer, which reach
     * the map through ?., do nothing while the fragment is paused.
     */
    private var gMap: GoogleMap? = null
    /**
     * Read from the "mapFeed" argument in onViewInflated. It also holds all filter state: search
     * text, checked filters, types and tags, favorites, user dates, isFiltering and filteredPins.
     */
    private lateinit var mapFeed: MapV4Feed
    /**
     * Read in onCreate; "userZoom" and "noClustering" are the entries this class checks.
     */
    private lateinit var subtypes: ArrayList<String>
    /**
     * Assigned by the address button just before the autocomplete screen opens, and called from
     * onActivityResult with the chosen place's coordinates.
     */
    private lateinit var del: (LatLng) -> Unit
    /**
     * Built lazily by setUpClusterer and replaced whenever the map object changes.
     */
    private var clusterManager: ClusterManager<MapPoint>? = null
    /**
     * The map clusterManager was built for, compared by identity to detect a recreated map.
     */
    private var clusterMap: GoogleMap? = null
    /**
     * The feed's own points list, cast rather than copied, so pins dropped by the user are
     * appended to the feed's points as well.
     */
    private var mapPins: MutableList<MapPoint> = mutableListOf()
    /**
     * True only when the feed had both a nonzero userStartDate and a nonzero userEndDate at
     * inflation; it shows the date section and turns on the date check.
     */
    private var useDateFiltering = false
    private val locationCoordinator = LocationCoordinator.getInstance()
    private val transactionCoordinator = TransactionCoordinator.getInstance()
    /**
     * The bounds last fitted by addItems.
     */
    private var latLngBound: LatLngBounds? = null
    /**
     * Set by addItems once it has placed the camera (without the userZoom subtype) and reset in
     * onStop; setUserVisibleHint reclusters only while it is true.
     */
    private var initialized: Boolean = false
    /**
     * While true, camera changes jump with moveCamera; otherwise they animate.
     */
    private var firstRun: Boolean = true
    /**
     * Camera target restored from the transaction cache when the fragment becomes visible;
     * addItems prefers it, together with userZoom, over fitting the pins.
     */
    private var userTarget: LatLng? = null
    private var userZoom: Float? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The subtypes argument must be present, since the cast of a missing value fails.
        subtypes = arguments?.get("subtypes") as ArrayList<String>
        // Keeps this instance across configuration changes, so fields such as mapPins and
        // clusterManager survive them.
        retainInstance = true
    }

    override fun onClick(v: View) {}

    override fun onResume() {
        super.onResume()
        map?.onResume()
        // The map is requested again on every resume because onPause dropped gMap; onMapReady
        // stores it anew.
        map?.getMapAsync(this)
    }

    override fun onStart() {
        super.onStart()
        map?.onStart()
    }
    override fun onStop() {
        super.onStop()
        map?.onStop()
        // Stops setUserVisibleHint from reclustering until addItems has run again.
        initialized = false
    }
    override fun onPause() {
        super.onPause()
        map?.onPause()
        // Dropping the map here makes later clustering wait for the next onMapReady.
        gMap = null
    }
    override fun onDestroy() {
        super.onDestroy()
        map?.onDestroy()
        // Clearing the cache lets the next instance fit its camera to the pins instead of
        // restoring an old view.
        this.transactionCoordinator.cache("map", "userTarget", null)
        this.transactionCoordinator.cache("map", "userZoom", null)
    }

    @Deprecated("Deprecated in Java")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            // The target is cached as a Pair of doubles and rebuilt as a LatLng; with nothing
            // cached both fields become null and addItems fits the pins.
            this.userTarget = this.transactionCoordinator.load<Pair<Double, Double>>("map", "userTarget")?.run {
                LatLng(this.first, this.second)
            }
            this.userZoom = this.transactionCoordinator.load("map", "userZoom")
        }
        else {
            // Saves the current camera target and zoom on hide; with no map, nulls are cached,
            // which clears any earlier view.
            this.transactionCoordinator.cache("map", "userTarget", this.gMap?.cameraPosition?.target?.run { Pair(this.latitude, this.longitude) })
            this.transactionCoordinator.cache("map", "userZoom", this.gMap?.cameraPosition?.zoom)
        }
        // Reclusters on show only when a map exists and addItems has already fitted the camera,
        // and picks the filtered pins while a filter is active.
        if (isVisibleToUser && initialized && gMap != null && map != null) {
            if (!mapFeed.isFiltering)
                setUpClusterer(gMap, mapPins)
            else
                setUpClusterer(gMap, mapFeed.filteredPins)
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        gMap = googleMap
        googleMap.isIndoorEnabled = true
        googleMap.isBuildingsEnabled = true
        // The my-location layer is enabled only when the permission request reports that it is
        // granted.
        if (PermissionCoordinator.getInstance().requestLocationPermissions()) {
            googleMap.isMyLocationEnabled = true
        }
        // With the userZoom subtype the camera zooms to the user's fix at level 15, and addItems
        // then leaves the camera alone.
        if (subtypes.contains("userZoom")) {
            locationCoordinator.getLocation()
            if (PermissionCoordinator.getInstance().requestPermissionWithForce(
                    PermissionCoordinator.getRequestCode(Manifest.permission.ACCESS_COARSE_LOCATION)
                )
            ) {
                val userLocation = locationCoordinator.getLatLon()
                if (userLocation != null) {
                    mapZoom(LatLng(userLocation.first, userLocation.second))
                } else {
                    Toast.makeText(context, "Couldn't get your location!", Toast.LENGTH_LONG)
                        .show()
                }
            }
        }
        // Pins are clustered only after the map has loaded; the callback reads gMap again, so
        // nothing happens if the fragment was paused meanwhile.
        googleMap.setOnMapLoadedCallback {
            gMap?.let {
                if (!mapFeed.isFiltering)
                    setUpClusterer(it, mapPins)
                else
                    setUpClusterer(it, mapFeed.filteredPins)
            }
        }
        // Ends the loading state once the callbacks are set, without waiting for the map to load.
        finishLoading()
    }

    /**
     * Centers on a point at zoom 15, jumping on the first run and animating otherwise.
     */
    private fun mapZoom(myLocation: LatLng) {
        if (firstRun) {
            gMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 15f))
        }
        else
            gMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 15f))
    }

    /**
     * Fits the camera to the bounds with 100 pixels of padding, jumping or animating as the other
     * overload does.
     */
    private fun mapZoom(bounds: LatLngBounds) {
        if (firstRun)
            gMap?.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100))
        else
            gMap?.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100))
    }

    private fun openDetail(mapMarker: MapPoint) {
        // A pin whose extra parses to a featureID runs that manifest feature; otherwise, or when
        // parsing throws, the pair is (false, "page") and the detail screen opens.
        val (isFeature, featureID) =
            try {
                // Rebuilding the extra through JSONObject normalizes its text and throws on text
                // that is not a JSON object, which sends the pin to the detail screen.
                val objString = JSONObject(mapMarker.extra.toString()).toString()
                val feature = parseMapExtra(objString)
                (feature?.featureID != null) to (feature?.featureID ?: "")
            } catch (e: java.lang.Exception) {
                false to "page"
            }

        // Needs mAct to be a ManifestActivity; a featureID missing from the manifest does nothing,
        // but the method still returns without opening the detail screen.
        if (isFeature) {
            (mAct as ManifestActivity).manifest?.let { manifest ->
                manifest.features?.let {
                    it[featureID]?.let { feature ->
                        ManifestActionRunner.getInstance().runFeature(manifest, feature)
                    }
                }

            }
            return
        }

        // The detail screen gets the pin, the whole feed and any detail button arguments this
        // fragment received, passed on as they are, null when absent.
        FragmentCoordinator.getInstance().newFragment(
            MapDetailFragment.newInstance(
                OCVArgs(
                    android.util.Pair("item", mapMarker),
                    android.util.Pair("feed", mapFeed),
                    android.util.Pair("detailButton", arguments?.get("detailButton")),
                    android.util.Pair("detailButtons", arguments?.get("detailButtons")),
                    android.util.Pair("formDetailID", arguments?.get("formDetailID"))
                ),
                mAct as CoordinatorActivity
            ) as Fragment
        )
    }

    /**
     * Called again after every filter change or dropped pin. The cluster manager is created once
     * per map and reused, but a new renderer and listeners are attached on each call.
     */
    internal fun setUpClusterer(gMap: GoogleMap?, mapMarkers: List<MapPoint>) {
        // Before the map is ready (or while it is paused) there is nothing to draw on, and a
        // manager made now would stay bound to no map: the map's load callback clusters the pins,
        // filtered or not, once it is ready.
        if (gMap == null) return
        if (clusterManager == null || clusterMap !== gMap) {
            // The manager stays bound to the map it was created with, so a new one is made when
            // the map is recreated.
            this.clusterManager = ClusterManager(mAct, gMap)
            clusterMap = gMap
        }
        // Replaces the manager's items and moves the camera before the renderer is swapped in.
        addItems(mapMarkers)

        // A fresh renderer is built on every call and given the feed.
        val mapCluster = MapClusterRenderer(mAct, gMap, clusterManager!!, mapFeed)
        // The noClustering subtype is read again from the arguments, the same source as the
        // subtypes field.
        if (arguments?.get("subtypes") != null && (arguments?.get("subtypes") as ArrayList<String>).contains("noClustering")) {
            mapCluster.useClustering(false)
        }

        clusterManager?.renderer = mapCluster
        // Returning true consumes cluster taps, so the map's default marker handling does not run
        // for them.
        clusterManager!!.setOnClusterClickListener { true }
        // Pin taps open the detail flow except for user-dropped pins, and returning true
        // suppresses the default marker behavior.
        clusterManager!!.setOnClusterItemClickListener {
            it?.let {
                if (it.pinType != "userGenerated")
                    openDetail(it)
            }
            true
        }
        // Info window taps follow the same rule as pin taps.
        clusterManager?.setOnClusterItemInfoWindowClickListener { it?.let { if (it.pinType != "userGenerated") openDetail(it) } }
        // The map must forward its events to the manager: without the camera idle listener
        // clusters would not regroup on zoom, and without the marker listener taps would not reach
        // the item listeners.
        gMap.setOnInfoWindowClickListener(clusterManager)
        gMap.setOnCameraIdleListener(clusterManager)
        gMap.setOnMarkerClickListener(clusterManager)
    }

    private fun addItems(mapMarkers: List<MapPoint>) {
        // Clears first, so repeated calls replace the pins instead of adding duplicates.
        this.clusterManager?.clearItems()
        val builder = LatLngBounds.Builder()

        // With no pins the camera goes to a fixed wide view at zoom 3 and tilt 70, and initialized
        // is left unchanged.
        if (mapMarkers.isEmpty()) {
            val target = LatLng(37.0902, -95.7129)
            val position = CameraPosition.Builder()
                .target(target)
                .zoom(3f)
                .tilt(70f)
                .build()
            if (firstRun) {
                gMap?.moveCamera(CameraUpdateFactory.newCameraPosition(position))
            }
            else
                gMap?.animateCamera(CameraUpdateFactory.newCameraPosition(position))
            return
        }

        var markerCount = 0

        mapMarkers.forEach {
            // The test compares the text exactly, so "0.0"/"0.0" is skipped while "0"/"0" or
            // "0.00"/"0.00" is added.
            if (it.latitude == "0.0" && it.longitude == "0.0") {
                // Pins without coordinates are left off the map
            }
            else {
                // Every pin that gets this far must have a non-null position.
                builder.include(it.position!!)
                markerCount++
                this.clusterManager?.addItem(it)
            }
        }


        // The camera is moved only when at least one pin was added.
        if (markerCount > 0 && gMap != null) {
            val bounds = builder.build()
            // With the userZoom subtype the camera stays where onMapReady put it, and initialized
            // stays false.
            if (!subtypes.contains("userZoom")) {
                // A view cached when the fragment was last hidden wins over fitting the pins, and
                // it always animates whatever firstRun is.
                if (this.userTarget != null && this.userZoom != null) {
                    gMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(this.userTarget!!, this.userZoom!!))
                } else {
                    mapZoom(bounds)
                }
                latLngBound = bounds
                initialized = true
            }
        }
    }

    override fun onViewInflated() {
        // Places is initialized before a client is created, as the autocomplete screen of the
        // address button needs.
        Places.initialize(mAct, "YOUR_PLACES_API_KEY")
        Places.createClient(mAct)

        // The map view comes from the fragment's layout; every lifecycle call forwarded to it
        // depends on this lookup.
        this.map = findViewById(R.id.map_view_small)
        mAct.updateBGToAppColor(findViewById(R.id.buttonbar))
        mAct.updateBGToAppColor(findViewById(R.id.weather_transparency_bar))

        val layerButton = findViewById<MaterialIconView>(R.id.layerbutton)
        val nearMeButton = findViewById<MaterialIconView>(R.id.near_me)
        val dropPinButton = findViewById<MaterialIconView>(R.id.droppin)
        val searchButton = findViewById<MaterialIconView>(R.id.searchbutton)
        val legendButton = findViewById<MaterialIconView>(R.id.legendbutton)

        // Resolves the theme's foregroundColor and tints all five toolbar icons with it.
        val typedValue = TypedValue()
        mAct.theme.resolveAttribute(R.attr.foregroundColor, typedValue, true)
        val color = typedValue.data
        layerButton.setColor(color)
        nearMeButton.setColor(color)
        dropPinButton.setColor(color)
        searchButton.setColor(color)
        legendButton.setColor(color)

        // The mapFeed argument is required for the fragment to work.
        mapFeed = arguments?.get("mapFeed") as MapV4Feed
        // The feed's list is shared, so later additions to mapPins change the feed.
        this.mapPins = mapFeed.points as MutableList<MapPoint>
        // Date filtering needs both user dates to be nonzero; one alone leaves it off.
        if (mapFeed.userStartDate != 0L && mapFeed.userEndDate != 0L)
            useDateFiltering = true

        // MapView needs onCreate before getMapAsync; null is passed, so no saved map state is
        // restored.
        map?.onCreate(null)

        // This first callback only turns on the location layer when fine location is granted and
        // sets zoom 12 at the current center; storing gMap and clustering happen in onMapReady.
        map?.getMapAsync {
            if (PermissionCoordinator.getInstance().requestPermissionWithForce(
                    PermissionCoordinator.getRequestCode(
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                )
            ) {
                it.isMyLocationEnabled = true
            }
            // Keeps whatever center the map has and only sets the zoom to 12.
            val cu = CameraUpdateFactory.newLatLngZoom(it.projection.visibleRegion.latLngBounds.center, 12f)
            it.moveCamera(cu)
        }

        //This button changes the map type between Normal and Hybrid
        layerButton.setOnClickListener {
            // Any type other than normal, hybrid included, switches back to normal.
            if (gMap?.mapType == GoogleMap.MAP_TYPE_NORMAL)
                gMap?.mapType = GoogleMap.MAP_TYPE_HYBRID
            else
                gMap?.mapType = GoogleMap.MAP_TYPE_NORMAL
        }

        //This button moves the camera to the user's location
        nearMeButton.setOnClickListener {
            locationCoordinator.getLocation()
            // Uses coarse location; the toast at the end shows when the request reports no
            // permission.
            if (PermissionCoordinator.getInstance().requestPermissionWithForce(
                    PermissionCoordinator.getRequestCode(
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                )
            ) {
                val userLocation = locationCoordinator.getLatLon()
                if (userLocation != null) {
                    // The camera moves to the map's own myLocation, or to the coordinator's fix
                    // while the map has none yet.
                    val myLocation = gMap?.myLocation
                    val target = if (myLocation != null) LatLng(myLocation.latitude, myLocation.longitude) else LatLng(userLocation.first, userLocation.second)
                    // newLatLng moves the center and keeps the current zoom.
                    gMap?.animateCamera(CameraUpdateFactory.newLatLng(target))
                } else {
                    mAct.displayToast("Couldn't get your location!")
                }
            } else {
                mAct.displayToast("Location permissions have not been granted.")
            }
        }

        //This button opens the filtering dialog
        searchButton.setOnClickListener {
            // The dialog is rebuilt on each click. Text, checks, the switch and the dates write
            // straight into mapFeed as they change; Apply only builds the filtered list from them.
            val dialogView =
                LayoutInflater.from(mAct).inflate(R.layout.dialog_layout_map_search, null, false) as ScrollView
            mAct.updateBGToAppColor(dialogView.findViewById(R.id.searchBar))
            mAct.updateBGToAppColor(dialogView.findViewById(R.id.map_search_cancel))
            mAct.updateBGToAppColor(dialogView.findViewById(R.id.map_search_clear))
            mAct.updateBGToAppColor(dialogView.findViewById(R.id.map_search))

            val searchText = dialogView.findViewById<TextView>(R.id.search)
            val countySpinner = dialogView.findViewById<AppCompatSpinner>(R.id.map_search_county_select)
            val countyContainer = dialogView.findViewById<RelativeLayout>(R.id.map_search_county_container)
            val citySpinner = dialogView.findViewById<AppCompatSpinner>(R.id.map_search_city_select)
            val cityContainer = dialogView.findViewById<RelativeLayout>(R.id.map_search_city_container)
            val tagSpinnerPlaceholder = dialogView.findViewById<RelativeLayout>(R.id.map_search_tags_container)
            val tagSpinner = dialogView.findViewById<AppCompatSpinner>(R.id.map_search_tags_select)
            val typeSpinner = dialogView.findViewById<AppCompatSpinner>(R.id.map_search_type_select)
            val favoritesSwitch = dialogView.findViewById<SwitchCompat>(R.id.map_search_favorites)
            val datePlaceholder = dialogView.findViewById<RelativeLayout>(R.id.map_search_date_container)
            val startDatePicker = dialogView.findViewById<Button>(R.id.map_search_start)
            val endDatePicker = dialogView.findViewById<Button>(R.id.map_search_end)
            val clearButton = dialogView.findViewById<Button>(R.id.map_search_clear)
            val cancelButton = dialogView.findViewById<Button>(R.id.map_search_cancel)
            val applyButton = dialogView.findViewById<Button>(R.id.map_search)

            // Hide the search sections that have nothing to choose from
            if (mapFeed.parsedFilters.isNullOrEmpty())
                // The county section is hidden when the feed has no primary filters.
                countyContainer.visibility = View.GONE

            // The city section shows only while some checked primary filter has secondary filters.
            var hasCities = false
            for (item in mapFeed.parsedFilters.orEmpty()) {
                if (item.isChecked && item.secondaryFilters != null)
                    hasCities = true
            }
            cityContainer.visibility = if (hasCities) View.VISIBLE else View.GONE

            if (mapFeed.parsedTags.isNullOrEmpty())
                tagSpinnerPlaceholder.visibility = View.GONE

            if (!useDateFiltering)
                datePlaceholder.visibility = View.GONE

            // Starts from the feed's saved text, so a reopened dialog shows the last search.
            searchText.setText(mapFeed.searchText)
            searchText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    mapFeed.searchText = s?.toString() ?: ""
                }
            })

            // One factory builds the county, type and tag adapters from the feed's lists; its
            // listener rebuilds the city adapter from the feed's secondary filters and rechecks
            // whether the city section should show.
            val factory = MapFilterSpinnerFactory(mAct as Context)
                .setLayoutId(R.layout.check_spinner_item)
                .setFilters(mapFeed.parsedFilters)
                .setTypes(mapFeed.pinTypes)
                .setTags(mapFeed.parsedTags)
                .setListener {
                    val secondFactory = MapFilterSpinnerFactory(mAct as Context)
                        .setLayoutId(R.layout.check_spinner_item)
                        .setFilters(mapFeed.getSecondaryFilters())
                    citySpinner.adapter = secondFactory.generateFilter() as SpinnerAdapter
                    var hasCities = false
                    for (item in mapFeed.parsedFilters.orEmpty()) {
                        if (item.isChecked && item.secondaryFilters != null)
                            hasCities = true
                    }
                    cityContainer.visibility = if (hasCities) View.VISIBLE else View.GONE
                }

            countySpinner.adapter = factory.generateFilter() as SpinnerAdapter
            typeSpinner.adapter = factory.generateType() as SpinnerAdapter
            tagSpinner.adapter = factory.generateTag() as SpinnerAdapter
            // The initial city adapter is built without a layout id, unlike the one rebuilt by the
            // listener.
            citySpinner.adapter = MapFilterSpinnerFactory(mAct as Context).setFilters(mapFeed.getSecondaryFilters()).generateFilter()

            favoritesSwitch.isChecked = mapFeed.searchFavoritesOnly
            favoritesSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                mapFeed.searchFavoritesOnly = isChecked
            }

            // minDate is either a Boolean false meaning no limit or a Double of epoch seconds,
            // shown as MM/dd/yyyy in the system time zone.
            if (mapFeed.minDate != null && mapFeed.minDate != false) {
                val formatter: DateTimeFormatter =
                    DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.getDefault())
                startDatePicker.text = OffsetDateTime
                    .ofInstant(
                        Instant.ofEpochSecond((mapFeed.minDate as Double).toLong().toLong()),
                        ZoneId.systemDefault()
                    ).format(formatter)
            }
            if (mapFeed.maxDate != null && mapFeed.maxDate != false) {
                val formatter: DateTimeFormatter =
                    DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.getDefault())
                endDatePicker.text = OffsetDateTime
                    .ofInstant(
                        Instant.ofEpochSecond((mapFeed.maxDate as Double).toLong().toLong()),
                        ZoneId.systemDefault()
                    )
                    .format(formatter)
            }

            startDatePicker.setOnClickListener {
                val c = Calendar.getInstance()
                // The picker opens at the feed's minDate, seconds times 1000 for milliseconds;
                // without a Double it opens at today.
                if (mapFeed.minDate != null && mapFeed.minDate is Double)
                    c.timeInMillis = (mapFeed.minDate as Double).toLong() * 1000

                val datePickerDialog =
                    DatePickerDialog(mAct, R.style.DatePickerDialog, { _, year, monthOfYear, dayOfMonth ->
                        val time = Calendar.getInstance()
                        // Only the date fields are set, so the stored value keeps the current time
                        // of day; the date check compares against that exact instant.
                        time.set(year, monthOfYear, dayOfMonth)
                        // Stored in seconds, as the feed's minDate and maxDate and the pins' dates
                        // are.
                        mapFeed.userStartDate = time.timeInMillis / 1000
                        val sdf = SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH)
                        startDatePicker.text = sdf.format(time.time)
                    }, c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH])
                // Days before the opening date cannot be picked.
                datePickerDialog.datePicker.minDate = c.timeInMillis
                datePickerDialog.show()
            }

            endDatePicker.setOnClickListener {
                val c = Calendar.getInstance()
                // The end picker opens at the feed's maxDate in milliseconds, or at today.
                if (mapFeed.maxDate != null && mapFeed.maxDate is Double)
                    c.timeInMillis = (mapFeed.maxDate as Double).toLong() * 1000

                val datePickerDialog =
                    DatePickerDialog(mAct, R.style.DatePickerDialog, { _, year, monthOfYear, dayOfMonth ->
                        val time = Calendar.getInstance()
                        time.set(year, monthOfYear, dayOfMonth)
                        // Stored in seconds like the start date, including the current time of
                        // day.
                        mapFeed.userEndDate = time.timeInMillis / 1000
                        val sdf = SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH)
                        endDatePicker.text = sdf.format(time.time)
                    }, c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH])
                // Days after the opening date cannot be picked.
                datePickerDialog.datePicker.maxDate = c.timeInMillis
                datePickerDialog.show()
            }

            // Resets every filter field in the feed, shows all pins, then closes and reopens the
            // dialog so its controls show the cleared state.
            clearButton.setOnClickListener {
                mapFeed.isFiltering = false

                searchText.text = ""
                mapFeed.searchText = ""
                mapFeed.parsedFilters?.forEach {
                    it.isChecked = false
                    it.secondaryFilters?.forEach {
                        it.isChecked = false
                    }
                }
                mapFeed.pinTypes?.forEach {
                    it.value.isChecked = false
                }
                mapFeed.parsedTags?.forEach {
                    it.isChecked = false
                }
                mapFeed.searchFavoritesOnly = false

                // Reset to the feed's limits, which are in seconds, as the pickers store.
                mapFeed.userStartDate =
                    if (mapFeed.minDate is Boolean) 0L else {
                        // A Double limit is cut to whole seconds, and a missing one gives 0.
                        if (mapFeed.minDate != null)
                            (mapFeed.minDate as Double).toLong()
                        else
                            0L
                    }
                mapFeed.userEndDate =
                    if (mapFeed.maxDate is Boolean) 0L else {
                        if (mapFeed.maxDate != null)
                            (mapFeed.maxDate as Double).toLong()
                        else
                            0L
                    }
                // The full list is shown because isFiltering was turned off above.
                setUpClusterer(gMap, mapPins)
                OCVDialog.dismiss()
                searchButton.callOnClick()
            }

            cancelButton.setOnClickListener {
                // Turns filtering off and shows all pins, but the criteria edited in the dialog
                // stay in the feed for the next opening.
                mapFeed.isFiltering = false
                setUpClusterer(gMap, mapPins)
                OCVDialog.dismiss()
            }

            applyButton.setOnClickListener {

                // Clears the drawn markers and starts a new filtered list, so pins from an earlier
                // Apply are not kept.
                gMap?.clear()
                mAct.startLoading()
                mapFeed.isFiltering = true
                mapFeed.filteredPins = arrayListOf()

                val tags = arrayListOf<String>()
                val types = arrayListOf<String>()
                val filters = arrayListOf<String>()
                val secondFilters = arrayListOf<String>()

                mapFeed.parsedTags?.forEach {
                    if (it.isChecked) {
                        tags.add(it.value)
                    }
                }

                // Types are matched by title, so every checked pin type must have a non-null
                // title.
                mapFeed.pinTypes?.forEach {
                    if (it.value.isChecked) {
                        types.add(it.value.title!!)
                    }
                }

                // Secondary values are collected only under checked primary filters; a checked
                // city under an unchecked county is ignored.
                mapFeed.parsedFilters?.forEach {
                    if (it.isChecked) {
                        filters.add(it.value)

                        it.secondaryFilters?.forEach { it2 ->
                            if (it2.isChecked) {
                                secondFilters.add(it2.value)
                            }
                        }
                    }
                }

                // Tests every pin, user-dropped ones included, against the collected criteria.
                mapPins.forEach {
                    if (pinDoesMatchSearchParameters(it, mapFeed.searchText, tags, types, filters, secondFilters)) {
                        (mapFeed.filteredPins as MutableList<MapPoint>).add(it)
                    }
                }

                // addItems fits the camera to the matches, or goes to the wide default view when
                // nothing matches.
                setUpClusterer(gMap, mapFeed.filteredPins)
                OCVDialog.dismiss()
                mAct.stopLoading()
            }

            // Shows the built view as the "Search & Filter" dialog.
            OCVDialog.createDialog(mAct, "Search & Filter", dialogView)
        }

        //Button for opening the legend dialog.
        legendButton.setOnClickListener {
            val dialogRecyclerView =
                LayoutInflater.from(mAct).inflate(R.layout.dialog_layout_map_legend, null, false) as RecyclerView
            dialogRecyclerView.layoutManager = LinearLayoutManager(mAct)
            // The feed must have pinTypes; the legend lists them in PinType's natural order.
            val items = Vector(mapFeed.pinTypes!!.values)
            items.sort()
            object : BaseAdapter<LegendViewHolder, PinType>(dialogRecyclerView, items, mAct, R.layout.map_legend_item) {
                override fun createViewHolder(v: View): LegendViewHolder = LegendViewHolder(v)

                override fun onBind(holder: LegendViewHolder, item: PinType, position: Int) {
                    // Only the name is filled; the icon view is looked up but left as the layout
                    // has it.
                    holder.name.text = item.title
                }
            }
            OCVDialog.createDialog(mAct, "Legend", dialogRecyclerView)
        }

        // Runs only when a map is already held as the view inflates; it re-centers on the current
        // center without changing zoom.
        gMap?.let {
            val cu = CameraUpdateFactory.newLatLng(it.projection.visibleRegion.latLngBounds.center)
            it.animateCamera(cu)
        }

        // The pin dialog offers three ways to drop a pin: by address, by typed coordinates or at
        // the screen center.
        dropPinButton.setOnClickListener {
            val mapPinDialog =
                LayoutInflater.from(mAct).inflate(R.layout.dialog_layout_map_drop_pin, null, false) as ScrollView

            val manualDrop = mapPinDialog.findViewById<Button>(R.id.pin_placement_manual)
            val cancel = mapPinDialog.findViewById<Button>(R.id.pin_placement_cancel)
            val dropAddress = mapPinDialog.findViewById<Button>(R.id.pin_placement_location)
            val dropCoordinates = mapPinDialog.findViewById<Button>(R.id.pin_placement_latlong)
            mAct.updateBGToAppColor(cancel)
            mAct.updateBGToAppColor(mapPinDialog.findViewById(R.id.location_input_background))
            mAct.updateBGToAppColor(mapPinDialog.findViewById(R.id.latlng_input_background))

            cancel.setOnClickListener {
                OCVDialog.dismiss()
            }

            dropAddress.setOnClickListener {
                OCVDialog.dismiss()
                // The overlay autocomplete asks only for LAT_LNG, the one field del uses.
                Autocomplete.IntentBuilder(
                    AutocompleteActivityMode.OVERLAY,
                    listOf(Place.Field.LAT_LNG)
                )
                    .build(mAct as Context)
                    .also { intent ->
                        // Drops a user pin at the place picked in the autocomplete screen
                        del = { latLng ->
                            val newPin = MapPoint()
                            newPin.titleRaw = "User Pin"
                            newPin.latitude = latLng.latitude.toString()
                            newPin.longitude = latLng.longitude.toString()
                            newPin.pinType = "userGenerated"
                            mapPins.add(newPin)
                            gMap?.clear()
                            if (!mapFeed.isFiltering)
                                setUpClusterer(gMap, mapPins)
                            else
                                setUpClusterer(gMap, mapFeed.filteredPins)
                        }
                        // The result comes back in onActivityResult, which passes the place's
                        // coordinates to del.
                        startActivityForResult(intent, 9090)
                    }
            }

            //Dropping a pin by inputting a latitude and longitude
            dropCoordinates.setOnClickListener {
                val latLngDialog =
                    LayoutInflater.from(mAct).inflate(R.layout.dialog_drop_pin_latlng, null, false) as ScrollView
                val latitudeSelector = latLngDialog.findViewById<EditText>(R.id.drop_pin_lat_selector)
                val longitudeSelector = latLngDialog.findViewById<EditText>(R.id.drop_pin_long_selector)
                val latLngContainer = latLngDialog.findViewById<LinearLayout>(R.id.latlng_input_container)
                val dropLatLngPin = latLngDialog.findViewById<Button>(R.id.drop_pin_latlng_drop)
                val cancelLatLngPin = latLngDialog.findViewById<Button>(R.id.drop_pin_latlng_cancel)

                mAct.updateBGToAppColor(cancelLatLngPin)
                mAct.updateBGToAppColor(dropLatLngPin)
                mAct.updateBGToAppColor(latLngDialog.findViewById(R.id.latlng_input_background))

                dropLatLngPin.setOnClickListener {
                    // Empty fields show a toast and keep the dialog open.
                    if (latitudeSelector.text.toString() == "" || longitudeSelector.text.toString() == "") {
                        mAct.displayToast("Fill in the latitude and/or longitude.")
                        return@setOnClickListener
                    }
                    val newPin = MapPoint()
                    newPin.titleRaw = "User Pin"
                    newPin.latitude = latitudeSelector.text.toString()
                    newPin.longitude = longitudeSelector.text.toString()
                    newPin.pinType = "userGenerated"
                    // Text that is not a number is rejected; accepted values fall in -90..90 and
                    // -180..180.
                    val lat = newPin.latitude!!.toDoubleOrNull()
                    val lng = newPin.longitude!!.toDoubleOrNull()
                    // Example: "45.5" and "-122.6" are accepted, while "91" or "abc" shows the
                    // out-of-bounds toast and leaves the dialog open.
                    if (lat != null && lng != null && ((-90 <= lat) && (lat <= 90)) && ((-180 <= lng) && (lng <= 180))) {
                        mapPins.add(newPin)
                        // Hides the input fields once the pin is accepted.
                        latLngContainer.visibility = View.GONE
                        gMap?.clear()
                        if (!mapFeed.isFiltering)
                            setUpClusterer(gMap, mapPins)
                        else
                            setUpClusterer(gMap, mapFeed.filteredPins)
                    } else {
                        mAct.displayToast("Latitude or Longitude out of bounds!")
                        return@setOnClickListener
                    }
                    OCVDialog.dismiss()
                }

                cancelLatLngPin.setOnClickListener {
                    OCVDialog.dismiss()
                }

                // Closes the pin dialog before the coordinate dialog is shown in its place.
                OCVDialog.dismiss()
                OCVDialog.createDialog(mAct, "Drop Pin by Latitude/Longitude", latLngDialog)
            }

            //Dropping a pin by placing it at the center of the screen.
            manualDrop.setOnClickListener {
                OCVDialog.dismiss()
                // These views are part of the fragment's own layout, not of the dialog: an
                // indicator marks the screen center and a bar holds the confirm and cancel
                // buttons.
                val manualDropPinIndicator = findViewById<ImageView>(R.id.manual_drop_indicator)
                val manualDropPinContainer = findViewById<LinearLayout>(R.id.manual_pin_drop_container)

                val manualDropPinCancel = findViewById<Button>(R.id.manual_drop_pin_cancel)
                val manualDropPinButton = findViewById<Button>(R.id.manual_drop_pin_button)

                manualDropPinIndicator.visibility = View.VISIBLE
                val enterLeftAnimation = AnimationUtils.loadAnimation(mAct, R.anim.enter_left)
                val leaveRightAnimation = AnimationUtils.loadAnimation(mAct, R.anim.leave_right)

                manualDropPinContainer.visibility = View.VISIBLE
                manualDropPinContainer.startAnimation(enterLeftAnimation)
                // The bar is drawn partly see-through over the map.
                manualDropPinContainer.alpha = 0.7f

                manualDropPinButton.setOnClickListener {
                    manualDropPinContainer.startAnimation(leaveRightAnimation)
                    manualDropPinIndicator.visibility = View.GONE
                    manualDropPinContainer.visibility = View.GONE
                    // The pin is placed at the camera target, which is the point under the center
                    // indicator; a map must be held at that moment.
                    val mapTarget = gMap!!.cameraPosition.target
                    val newPin = MapPoint()
                    newPin.titleRaw = "User Pin"
                    newPin.latitude = mapTarget.latitude.toString()
                    newPin.longitude = mapTarget.longitude.toString()
                    newPin.pinType = "userGenerated"
                    mapPins.add(newPin)
                    gMap?.clear()
                    if (!mapFeed.isFiltering)
                        setUpClusterer(gMap, mapPins)
                    else
                        setUpClusterer(gMap, mapFeed.filteredPins)
                }
                // Cancel hides the indicator and bar without adding a pin.
                manualDropPinCancel.setOnClickListener {
                    manualDropPinContainer.startAnimation(leaveRightAnimation)
                    manualDropPinIndicator.visibility = View.GONE
                    manualDropPinContainer.visibility = View.GONE
                }
            }
            OCVDialog.createDialog(mAct, "Place a Pin", mapPinDialog)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Any OK result is read as an autocomplete place; a missing place or coordinates is
        // printed and ignored.
        if (resultCode == android.app.Activity.RESULT_OK) {
            try {
                val place = Autocomplete.getPlaceFromIntent(data!!)
                del(place.latLng!!)

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    override fun onDestroyOptionsMenu() {
        // Hides the fragment's menu; onDestroyView calls this before tearing the view down.
        setMenuVisibility(false)
    }

    override fun onDestroyView() {
        onDestroyOptionsMenu()
        super.onDestroyView()
    }

    override fun setLayoutID() {
        // The layout must contain every view id looked up in onViewInflated.
        this.layoutID = R.layout.map_frag2
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment =
            MapViewFragment2().also {
                // Sets the coordinator activity and stores the OCVArgs serialized under the "args"
                // key.
                it.setCoordinatorAct(activity)
                it.setArguments(Bundle().also { bundle ->
                    bundle.putSerializable("args", args)
                })
            }
    }

    /**
     * Holds the icon and name views of one legend row, looked up in bindViews.
     */
    inner class LegendViewHolder(itemView: View) : BaseViewHolder(itemView) {

        lateinit var icon: ImageView
        lateinit var name: TextView

        override fun bindViews() {
            icon = itemView.findViewById(R.id.legend_pin_icon)
            name = itemView.findViewById(R.id.legend_pin_name)
        }
    }

    private fun pinDoesMatchSearchParameters(
        pin: MapPoint,
        searchText: String,
        tags: List<String>,
        pinTypes: List<String>,
        primaryFilters: List<String>,
        secondaryFilters: List<String>
    ): Boolean {
        // The favorites-only switch is checked first, then the five tests; && stops at the first
        // one that fails.
        if (mapFeed.searchFavoritesOnly && !pin.favorited) {
            return false
        }
        // Each test passes when its criterion is empty, so with nothing chosen every pin that
        // passes the favorites and date checks matches.
        return pinDoesMatchSearchText(pin, searchText) &&
                pinDoesMatchTags(pin, tags) &&
                pinDoesMatchTypes(pin, pinTypes) &&
                pinDoesMatchFilters(pin, primaryFilters, secondaryFilters) &&
                pinDoesMatchDateRange(pin)
    }

    /**
     * Matches when the text is found, ignoring case, in the title, subtitle, address or
     * description; for example "park" matches a title of "Central PARK".
     */
    private fun pinDoesMatchSearchText(pin: MapPoint, searchText: String): Boolean {
        if (searchText.isEmpty())
            return true
        if (pin.title.contains(searchText, true))
            return true
        if (pin.subtitle?.contains(searchText, true) == true)
            return true
        if (pin.address?.contains(searchText, true) == true)
            return true
        if (pin.description?.contains(searchText, true) == true)
            return true
        return false
    }

    /**
     * One shared tag is enough; a pin without tags fails once any tag is chosen.
     */
    private fun pinDoesMatchTags(pin: MapPoint, tags: List<String>): Boolean {
        if (tags.isEmpty())
            return true
        pin.tags?.forEach { if (tags.contains(it)) return true }
        return false
    }

    private fun pinDoesMatchTypes(pin: MapPoint, pinTypes: List<String>): Boolean {
        if (pinTypes.isEmpty())
            return true
        // The pin's type is looked up in the feed, with "" for a pin without one, and its title is
        // compared with the chosen titles.
        val type = mapFeed.getPinType(pin.pinType ?: "")
        return pinTypes.contains(type.title)
    }

    private fun pinDoesMatchFilters(pin: MapPoint, primaryFilters: List<String>, secondaryFilters: List<String>): Boolean {
        // Each level passes on its own when empty. Example: with counties [A] and no cities, a pin
        // in A with any city matches, while a pin in B does not.
        return (primaryFilters.isEmpty() || primaryFilters.contains(pin.filterPrimary)) && (secondaryFilters.isEmpty() || secondaryFilters.contains(pin.filterSecondary))
    }

    /**
     * Without date filtering every pin passes; with it, a pin lacking either date fails, and so
     * does every pin while either user date is 0.
     */
    private fun pinDoesMatchDateRange(pin: MapPoint): Boolean {
        if (!useDateFiltering)
            return true
        if (pin.startDate == null || pin.endDate == null)
            return false
        if (mapFeed.userStartDate == 0L || mapFeed.userEndDate == 0L)
            return false
        // The pin must lie fully inside the chosen range. Picker values and values reset by Clear
        // are seconds, as pin dates are.
        return pin.startDate!! >= mapFeed.userStartDate && pin.endDate!! <= mapFeed.userEndDate
    }

}
