/*
 * Shows the location notification page as a fragment whose content is a Compose view: a List/Map
 * pager, a search screen, and a card per location with a notification switch. onCreateView builds
 * the view model and stores it in the top-level vm. The composables and the card content share vm
 * with the top-level nav and searching states, so each recomposition reads the current page and
 * search mode from them. The options menu's search item turns searching on, and onBackPressed
 * closes search first, then the map, and only then leaves. Nothing is drawn until the feed has at
 * least one location.
 */
package com.norvario.core.features.location_notification

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.rememberCameraPositionState
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.LocationCoordinator
import com.norvario.core.base.coordinators.PermissionCoordinator
import com.norvario.core.components.BasicSpacer
import com.norvario.core.components.HPager
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.viewModelProviderFactoryOf
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.OptionsMenuManager
import net.steamcrafted.materialiconlib.MaterialMenuInflater
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.material3.Switch
import androidx.compose.foundation.selection.toggleable
import com.google.maps.android.compose.GoogleMapComposable
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.Polygon

/**
 * The selected pager page: 0 shows the list, and any other value shows the map. Because it is
 * top-level, a new fragment instance starts on the page last chosen.
 */
var nav = mutableIntStateOf(0)
/**
 * Set inside onCreateView's content. The cards and the search screen call it with ?. or !!, so
 * they rely on that content having run first.
 */
var vm: LocationNotifViewModel? = null
/**
 * True while the search screen replaces the pager. The menu's search item sets it and back clears
 * it.
 */
var searching = mutableStateOf(false)

/***
 * FRAGMENT FOR THE LOCATION NOTIFICATION PAGE
 * Shows the locations as a list, on a map, or as search results
 */
class LocationNotificationMain : OCVFragment() {

    companion object {
        /***
         * THIS IS HOW YOU CREATE A FRAGMENT
         * Static function to get a new instance of the location notification page
         * can pass in arguments through OCVArgs
         * returns a LocationNotificationMain (instance of a fragment)
         */
        @JvmStatic
        fun newInstance(
            args: OCVArgs,
            activity: CoordinatorActivity
        ): BaseFragment {
            // Returns a new fragment with args serialized into its bundle under "args".
            val frag: BaseFragment = LocationNotificationMain()
            frag.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            frag.setArguments(bundle)
            return frag
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): ComposeView {

        // Turns the menu on so onCreateOptionsMenu adds the search item. The map and search
        // screens later turn it off, and the list turns it back on.
        setHasOptionsMenu(true)

        /**
         * Here, we set our content to be a compose View, overriding the XML based views!
         */
        val composeView = ComposeView(requireContext())

        // Loading is stopped by the view model after its fetch, and again by the content once the
        // feed is non-empty.
        mAct.startLoading()

        // Disposes the composition when the fragment's view tree lifecycle is destroyed, so the
        // composition follows the fragment view, not the activity.
        composeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        // The view model key is the URL, so each feed URL gets its own view model. With no URL the
        // fixed key is used and the factory passes an empty URL.
        composeView.setContent {

            //grab any launch data from the navigation argments
            val url = arguments.get("url") as String?
            val subtypes = arguments.get("subtypes") as ArrayList<String>?
            val key = (arguments.get("url") as String?) ?: "LocationNotificationMain"

            //Creating the view model + factory
            vm = viewModel(
                key = key,
                factory = viewModelProviderFactoryOf { LocationNotifFactory(
                    this@LocationNotificationMain,
                    url
                ) }
            )

            //Pull these immutable observables from teh viewmodel!
            val locationNotifFeed by vm?.locationNotifFeed!!.collectAsState()
            val polygonsFeed by vm?.polygonFeed!!.collectAsState()

            // Collecting the flow above makes this content run again when the view model sets the
            // list. A failed or empty fetch leaves the screen blank.
            if(locationNotifFeed.isEmpty())
                return@setContent //wait till feed is not empty


            mAct.stopLoading()

            //construct the view
            LocationNotificationScreen(locationNotifFeed, polygonsFeed, subtypes)

        }

        return composeView

    }


    // The map is drawn first in the Box, so the Column with the pager draws over it. Both are
    // chosen from nav and searching on every recomposition.
    @Composable
    fun LocationNotificationScreen(
        locationNotifFeed: List<LocationNotificationLocation>,
        polygonFeed: List<PolygonObject>,
        subtypes: ArrayList<String>?
    ) {

        /**
         * Construct UI in this Box object
         */
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopCenter,
        ) {

            //BACKGROUND MAP
            if(nav.intValue==1 && !searching.value){
                LocationNotifMap(locationNotifFeed, polygonFeed, subtypes)
            }

            //UI Components!
            Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {

                //spacer dynamic
                if(!searching.value) {

                    //VERTICAL SPACER
                    BasicSpacer()

                    //HPAGER THAT CONTAINS THE LIST AND THINGS
                    Row(
                        modifier = Modifier.fillMaxWidth(0.4f),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // HPager gets the shared nav state, so choosing Map sets nav to 1 and this
                        // screen recomposes into the map branch.
                        HPager(pagerState = nav, options = listOf("List", "Map"))
                    }

                    BasicSpacer()
                }

                // The search and map screens silence the activity's back handling and hide the
                // menu. LocationNotifList undoes both, so returning to the list restores them.
                if(searching.value)
                {
                    (mAct as ManifestActivity).silenceBack = true
                    setOptionsMenu(false)
                    SearchScreen()
                }
                else
                {
                    when (nav.intValue) {
                        0 -> {
                            LocationNotifList(locationNotifFeed)
                        }
                        else -> { //any values other than 0
                            (mAct as ManifestActivity).silenceBack = true
                            setOptionsMenu(false)
                        }
                    }
                }
            }
        }
    }

    // Runs on each composition of the list page, clearing silenceBack and showing the menu that
    // the map and search screens hide.
    @Composable
    fun LocationNotifList(locationNotifFeed: List<LocationNotificationLocation>) {

        (mAct as ManifestActivity).silenceBack = false
        setOptionsMenu(true)

        //SCREEN NAME
        Text(
            text = "Public Locations",
            modifier = Modifier.fillMaxWidth(0.85f),
            fontSize = 25.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Left
        )

        //DIVIDER
        Divider(
            modifier = Modifier.fillMaxWidth(0.85f),
            thickness = 2.dp,
            color = Color.Black
        )
        BasicSpacer(3)

        //construct card for each item in the location notif feed
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.Start
        ) {

            BasicSpacer(7)

            // The list always shows the full feed, not the search results.
            for (locationNotif in locationNotifFeed) {
                LocationCard(locationNotificationLocation = locationNotif)
            }
        }
    }

    /***
     * THIS FUNCTION CONTAINS THE MAP CONTENT LOGIC
     */


    @Composable
    fun LocationNotifMap(locationNotifFeed:  List<LocationNotificationLocation>, polygonFeed: List<PolygonObject>, subtypes:  ArrayList<String>?
    )
    {
        // The starting camera, at zoom 3. It is replaced below by the device's position or by the
        // centre of the locations.
        var cameraPos = CameraPosition.Builder()
            .target(LatLng(37.0902, -95.7129)).zoom(3f).build()

        //check if user zoom ?
        if(subtypes!=null && subtypes.contains("userZoom"))
        {
            // The "userZoom" subtype takes priority over fitting the locations. The camera centres
            // on the device at zoom 5 only if permission is granted and a position is available.
            val locationCoor = LocationCoordinator.getInstance()

            locationCoor.getLocation()

            //request permission
            val didPermissionGranted = PermissionCoordinator.getInstance().requestPermissionWithForce(PermissionCoordinator.getRequestCode(
                Manifest.permission.ACCESS_COARSE_LOCATION))

            // If permission is refused, the camera keeps its default and no message is shown.
            if(didPermissionGranted)
            {
                val latLonIfPossible = locationCoor.getLatLon();

                if(latLonIfPossible != null)
                {
                    // Both parts of the pair are forced non-null, so a pair with a null part
                    // throws here.
                    val lat = latLonIfPossible.first!!
                    val lon = latLonIfPossible.second!!

                    cameraPos = CameraPosition.fromLatLngZoom(LatLng(lat, lon), 5f)
                }
                else
                {
                    Toast.makeText(context, "Couldn't get your location!", Toast.LENGTH_LONG).show()
                }
            }
        }
        else if (locationNotifFeed.any { it.lat != 0.0 || it.long != 0.0 }) {
            //build bounds around all locations
            val LatLngLongBuilder = LatLngBounds.Builder()

            // Locations at exactly 0.0, 0.0 count as having no position and are skipped. The any()
            // check above guarantees at least one point is included, which
            // LatLngBounds.Builder.build requires.
            for (loc in locationNotifFeed) {
                if (loc.lat == 0.0 && loc.long == 0.0)
                    continue

                LatLngLongBuilder.include(LatLng(loc.lat, loc.long))
            }

            val bounds = LatLngLongBuilder.build()

            MapsInitializer.initialize(mAct)
            val commandCenter = 100
            val cu = CameraUpdateFactory.newLatLngBounds(
                bounds,
                commandCenter
            )
            // Example: locations at latitudes 40 and 42 and longitudes -80 and -78 give a centre
            // of 41, -79. The camera opens there at zoom 5, however far apart the locations are.
            cameraPos = CameraPosition.fromLatLngZoom(bounds.center, 5f)
        }


        // Google Maps API Setup
        val cameraPositionState = rememberCameraPositionState{ position = cameraPos }

        /**
         * CONSTRUCTING THE MAP
         * recall that a composable must be in a compose screen for us to use it
         *
         * the cameraPositionState is needed for the google map api
         */
        GoogleMap(
            cameraPositionState = cameraPositionState
        )
        {
            LocationNotifMapContent(locationNotifFeed, polygonFeed, this@LocationNotificationMain)
        }
    }

    @Composable
    fun SearchScreen()
    {
        // The search text lives only while this screen stays composed, so reopening search starts
        // empty. The view model's searchedLocations still holds the last filter.
        val searchValState = remember{ mutableStateOf("") }

        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            //SEARCH BOX
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(mAct.navBarColor))
                    .padding(5.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // SEARCH BAR
                TextField(
                    value = searchValState.value,
                    onValueChange = { searchValState.value = it; vm?.search(it) },
                    modifier = Modifier
                        .fillMaxWidth(0.95f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(android.graphics.Color.parseColor("#FFFFFF"))),
                    label = { Text("Search Locations") },
                )
            }

            BasicSpacer(2)

            //SEARCH LOCATION CONTENT
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {

                // Results come from the view model's searchedLocations, which search updates on
                // every keystroke.
                BasicSpacer(3)


                //Searched result content goes in here
                for (result in vm!!.searchedLocations.collectAsState().value) {
                    LocationCard(locationNotificationLocation = result)
                }
            }
        }
    }

    @Composable
    fun LocationCard(locationNotificationLocation: LocationNotificationLocation) {

        Card (
            modifier = Modifier
                .fillMaxWidth(0.85f)
                .clip(RoundedCornerShape(10.dp))
        ) {

            LocationCardContent(locationNotificationLocation, this@LocationNotificationMain)
        }

        BasicSpacer(height = 15)
    }

    override fun onClick(v: View?) = Unit

    override fun onViewInflated() = Unit

    override fun setLayoutID() = Unit

    // invalidateOptionsMenu makes the activity rebuild its menu, so the new setHasOptionsMenu
    // value shows at once.
    private fun setOptionsMenu(show :Boolean)
    {
        setHasOptionsMenu(show)
        ActivityCompat.invalidateOptionsMenu(mAct as Activity)
    }

    // Returns true when the back press is handed to the activity, and false when it is used here
    // to close search or the map. A fragment without a toolbar leaves at once.
    override fun onBackPressed(): Boolean {

        // The arguments must hold a Boolean under "toolbar", because the cast does not accept
        // null.
        val toolbar = arguments.get("toolbar") as Boolean

        if(!toolbar ) {
            (mAct as ManifestActivity).silenceBack = false
            mAct.onBackPressed()
            return true
        }

        if(searching.value)
        {
            //while searching and back button pressed, just close the search bar, dont navigate
            searching.value = false
            return false
        }

        return if(nav.intValue==1) {
            //close map and try again
            nav.intValue = 0
            false
        } else {
            //on the list page, leave the fragment

            (mAct as ManifestActivity).silenceBack = false

            mAct.onBackPressed()

            true
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        val ta: TypedValue = TypedValue()
        mAct.getTheme().resolveAttribute(R.attr.foregroundColor, ta, true)

        // ta.data holds the resolved foregroundColor, which tints the icons of the inflated menu.
        var tempTextColorSearch = (ta.data)

        MaterialMenuInflater.with(context).setDefaultColor(tempTextColorSearch)
            .inflate(R.menu.menu_location_notification_list_search, menu)

        val menuSearch = menu.findItem(R.id.menu_search)

        // The search item only turns searching on. SearchScreen then replaces the pager on the
        // next recomposition.
        OptionsMenuManager.createMenuOptionItem(menuSearch) { searching.value = true }
    }


}

/** The screen's view model, for its fragment's activity and its feed's URL. */
fun LocationNotifFactory(fragment: LocationNotificationMain, url: String?): LocationNotifViewModel =
    LocationNotifViewModel(fragment.mAct as ManifestActivity, url ?: "")

/**
 * A location's card: its name and address, and the switch of its notifications, which registers
 * the location's hidden push channel or removes it. The whole row toggles the switch.
 */
@Composable
fun LocationCardContent(location: LocationNotificationLocation, fragment: LocationNotificationMain) {
    // The flag is set before pushSwitch so the view model reads the new choice. If registration
    // fails, the view model later sets it back to false.
    val onChange = { checked: Boolean ->
        location.isRegistered.value = checked
        vm?.pushSwitch(fragment.mAct as ManifestActivity, location)
        Unit
    }
    // toggleable on the whole row handles the taps. The Switch has a null onCheckedChange, so it
    // only shows the state and taps on it reach the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = location.isRegistered.value, onValueChange = onChange)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = location.title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The address line is left out when the address is empty.
            if (location.address.isNotEmpty()) Text(text = location.address, fontSize = 14.sp)
        }
        Switch(checked = location.isRegistered.value, onCheckedChange = null)
    }
}

/** The map's content: a marker for each location (its name and address) and the feed's polygons. */
@Composable
@GoogleMapComposable
fun LocationNotifMapContent(
    locations: List<LocationNotificationLocation>,
    polygons: List<PolygonObject>,
    fragment: LocationNotificationMain
) {
    for (location in locations) {
        // Every location gets a marker, including those at 0.0, 0.0 that the camera bounds skip.
        Marker(state = MarkerState(LatLng(location.lat, location.long)), title = location.title, snippet = location.address)
    }
    for (polygon in polygons) {
        // Each point's first entry is used as latitude and its second as longitude. A missing fill
        // colour gives a transparent fill, and a missing stroke colour gives black.
        Polygon(
            points = polygon.points.map { LatLng(it[0], it[1]) },
            fillColor = polygon.fillHex?.let { Color(android.graphics.Color.parseColor(it)) } ?: Color.Transparent,
            strokeColor = polygon.strokeHex?.let { Color(android.graphics.Color.parseColor(it)) } ?: Color.Black
        )
    }
}
