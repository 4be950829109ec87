/*
 * Shows a weather screen that fetches alerts, a daily forecast and an hourly forecast for one
 * coordinate pair and presents them in a three-page tab pager. onViewInflated restores cached
 * units and the location mode, then parseFeeds fires three GET requests. Each callback decodes its
 * JSON with Moshi into a holder, and once alerts, daily and hourly are all flagged parsed, build
 * wires the pager, tabs, refresh gesture, location dialog and alerts icon and calls bind to fill
 * the current-conditions card. The unit fields, the location mode and the coordinates are shared
 * state read by the request builders and copied into each page's arguments.
 */
package com.norvario.core.features.weather

import android.Manifest
import android.app.Dialog
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.util.Pair
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.coordinators.LocationCoordinator
import com.norvario.core.base.coordinators.PermissionCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.models.WeatherAlertsFeed
import com.norvario.core.models.WeatherAlertsItem
import com.norvario.core.models.WeatherDailyFeed
import com.norvario.core.models.WeatherHourlyFeed
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.OptionsMenuManager
import com.norvario.core.utility.SerialPair
import com.norvario.core.utility.StringArrayListMoshiAdapter
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.Serializable
import java.time.LocalDateTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import net.steamcrafted.materialiconlib.MaterialMenuInflater

class WeatherFragment : OCVFragment() {

    /**
     * Set when the last-updated text wrapped onto more than one line; onConfigurationChanged then
     * keeps the alternate card in portrait instead of restoring the default one.
     */
    var altLayoutFromTextSize = false

    /**
     * Latches on the first null response, so only the first of the three feed callbacks to get one
     * reports the error; this class never clears it.
     */
    var noInternet = false

    /**
     * Set by the swipe-refresh listener so that the next build pushes the new feeds into the
     * existing page fragments through updateFeeds before it replaces the adapter.
     */
    var refreshed = false

    private val baseWeatherRoute = "https://weather.api.example/prod/"
    /**
     * Rebuilt at the start of each parse method by appending the endpoint name to the base route,
     * for example "alerts" or "forecastDaily".
     */
    private var weatherRoute = ""

    /**
     * Index of the page last selected in the pager, written by the page-change callback that build
     * registers.
     */
    var currentTab = 0

    /**
     * Alerts, hourly and daily are filled from the network; current only keeps the page-zero
     * fragment so updateFeeds can reach it.
     */
    val alerts = Alerts()
    val hourly = Hourly()
    val daily = Daily()
    val current = Current()

    /**
     * LOCAL makes the parse methods ask the location coordinator for coordinates, and APP makes
     * them read the "lat" and "lon" arguments. locationChanged is set by changeLocation and
     * consumed when the location dialog reports back.
     */
    var locationUnits = LocationUnits.APP
    var locationChanged = false

    /**
     * Defaults used until the cache holds a "Weather"/"Cache" entry, after which onViewInflated
     * loads all four unit values from the cache.
     */
    var temperatureUnits = TemperatureUnits.FAHRENHEIT
    var speedUnits = SpeedUnits.MPH
    var lengthUnits = LengthUnits.MILES

    var appearanceUnits = AppearanceUnits.LIGHT

    /**
     * Written only by parseAlerts; the daily and hourly parsers use local copies. These fields are
     * what the radar screen and every page fragment receive.
     */
    var latitude = "0.0"
    var longitude = "0.0"

    override fun setLayoutID() {
        layoutID = R.layout.weather_frag
    }

    /**
     * Lazy lookups resolve once on first access and are then reused, so they keep pointing at the
     * views of the first inflated layout.
     */
    val tabLayout: TabLayout by lazy {
        findViewById<TabLayout>(R.id.weather_tab_layout)
    }

    val viewPager: ViewPager2 by lazy {
        findViewById<ViewPager2>(R.id.weather_view_pager)
    }

    val swipeRefreshLayout: SwipeRefreshLayout by lazy {
        findViewById<SwipeRefreshLayout>(R.id.weather_swipe_refresh)
    }

    /**
     * Two versions of the current-conditions card; setupAlternateLayout and onConfigurationChanged
     * switch which one is visible.
     */
    val default: ConstraintLayout by lazy {
        findViewById<ConstraintLayout>(R.id.weather_card_default)
    }

    val alternative: ConstraintLayout by lazy {
        findViewById<ConstraintLayout>(R.id.weather_card_alternate)
    }

    val locationCoordinator = LocationCoordinator.getInstance()
    val fragmentCoordinator = FragmentCoordinator.getInstance()
    private val transactionCoordinator = TransactionCoordinator.getInstance()

    /**
     * Stays true until the first build, so onResume does not refetch while the fetch started by
     * onViewInflated is still running.
     */
    var initialLaunch = true

    /**
     * Starts the loading indicator, restores cached settings, resolves the location mode and
     * starts the fetch. It runs again whenever settings or radar is popped or a new location is
     * picked, so it re-reads the cache each time.
     */
    override fun onViewInflated() {

        mAct.startLoading()

        // Only whether this entry is non-null matters. When it is present, the four unit entries
        // are loaded with !!, so any of them missing throws.
        val cachedWeatherStatus = transactionCoordinator.load<Boolean>("Weather", "Cache")

        if (cachedWeatherStatus != null) {
            temperatureUnits = transactionCoordinator.load<TemperatureUnits>("Weather", "Temperature")!!
            speedUnits = transactionCoordinator.load<SpeedUnits>("Weather", "Speed")!!
            lengthUnits = transactionCoordinator.load<LengthUnits>("Weather", "Length")!!
            appearanceUnits = transactionCoordinator.load<AppearanceUnits>("Weather", "Appearance")!!
        }

        // A null value means nothing has been cached yet; false is written then, so the app
        // location is the default.
        val cachedIsUsingLocal = transactionCoordinator.load<Boolean>("weather_location", "isUsingLocal")

        if (cachedIsUsingLocal != null) {
            if (cachedIsUsingLocal) {
                // The local location is used only when requestPermissionWithForce returns true;
                // otherwise locationUnits keeps whatever value it already had.
                if (PermissionCoordinator.getInstance().requestPermissionWithForce(PermissionCoordinator.getRequestCode(Manifest.permission.ACCESS_COARSE_LOCATION))) {
                    locationUnits = LocationUnits.LOCAL
                    val radioButtonView = LayoutInflater.from(mAct).inflate(R.layout.weather_radio_buttons, null, false)
                    val radioButton = radioButtonView.findViewById<RadioButton>(R.id.weather_radio_local_location)
                    radioButton.isChecked = true
                } else {
                    LocationUnits.APP
                }
            }
        } else {
            transactionCoordinator.cache("weather_location", "isUsingLocal", false)
        }

        // Clears the three parsed flags and starts all three requests.
        parseFeeds()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Opts into the options menu so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true)

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        super.onCreateOptionsMenu(menu, inflater)

        // Resolves the theme's foregroundColor attribute to a color int so the inflated settings
        // icon is tinted to match the theme.
        val typedValue = TypedValue()

        val theme = mAct.theme

        theme.resolveAttribute(R.attr.foregroundColor, typedValue, true)

        val color = typedValue.data

        MaterialMenuInflater.with(context)
            .setDefaultColor(color)
            .inflate(R.menu.menu_settings, menu)

        val settingsItem = menu.findItem(R.id.menu_settings)

        // Opens WeatherSettings and registers a pop listener that reruns onViewInflated, so units
        // changed there are reloaded from the cache and the feeds are fetched again.
        OptionsMenuManager.createMenuOptionItem(settingsItem) {
            val settingsFragment = WeatherSettings.newInstance(OCVArgs(SerialPair("title", "Settings"), SerialPair("usesToolbar", usesToolbar)), mAct)
            fragmentCoordinator.addOnFragmentPoppedListener({
                onViewInflated()
            }, settingsFragment)
            fragmentCoordinator.newFragment(settingsFragment)
        }

    }

    override fun onResume() {

        // Writes false to the "Weather"/"InitialRedirect" cache entry on every resume;
        // onBackPressed writes the same value.
        transactionCoordinator.cache("Weather", "InitialRedirect", false)

        if (isAdded) {
            // After the first build, a new adapter is attached (onPause cleared the old one) and
            // the feeds are fetched again; on first launch this is skipped because onViewInflated
            // already started the fetch.
            if (!initialLaunch) {
                viewPager.adapter = WeatherAdapter(childFragmentManager)
                parseFeeds()
            }
        }

        super.onResume()
    }

    override fun onPause() {
        // Clearing the adapter removes the pages while paused; onResume attaches a fresh
        // WeatherAdapter.
        viewPager.adapter = null
        super.onPause()
    }

    /**
     * Writes the same InitialRedirect entry as onResume before the default back handling runs.
     */
    override fun onBackPressed(): Boolean {
        transactionCoordinator.cache("Weather", "InitialRedirect", false)
        return super.onBackPressed()
    }

    /**
     * Fetches active alerts for the chosen coordinates. Unlike the daily and hourly fetches, it
     * stores the coordinates in the fields, and when no device location is available it also stops
     * the loading indicator before returning.
     */
    private fun parseAlerts() {
        weatherRoute = "${baseWeatherRoute}alerts"

        // Reset before each fetch. In LOCAL mode with permission refused, neither branch assigns
        // them, so "0.0" and "0.0" are sent.
        latitude = "0.0"
        longitude = "0.0"

        if (locationUnits == LocationUnits.LOCAL) {
            if (PermissionCoordinator.getInstance().requestPermissionWithForce(PermissionCoordinator.getRequestCode(Manifest.permission.ACCESS_COARSE_LOCATION))) {
                val newLatLon = locationCoordinator.getLatLon()
                if (newLatLon != null) {
                    latitude = newLatLon.first.toString()
                    longitude = newLatLon.second.toString()
                } else {
                    Toast.makeText(context, "Couldn't get your location!", Toast.LENGTH_LONG).show()
                    mAct.unblockLoadingChanges()
                    mAct.stopLoading()
                    return
                }
            }
        } else {
            // APP mode takes the coordinates as strings from the "lat" and "lon" arguments.
            latitude = arguments?.get("lat") as String
            longitude = arguments?.get("lon") as String
        }

        // The coordinates go to the request as name-value pairs named latitude and longitude, next
        // to the x-api-key pair passed below.
        val param = arrayListOf(
            Pair("latitude", latitude),
            Pair("longitude", longitude)
        )

        APICoordinator.getInstance().GET(weatherRoute, object : ReturnDelegate<String> {

            // Non-null content is decoded, stored in the holder and flagged; the check for a
            // complete set and the build run on the UI thread. Null content goes through error,
            // guarded by noInternet.
            override fun receive(content: String?) {
                if (content != null) {
                    alerts.fullJSON = getAlertsFeed(content)
                    alerts.setFeed()
                    alerts.parsed = true
                    mAct.runOnUiThread {
                        // Each of the three feed callbacks sets its own parsed flag and then
                        // builds only once alerts, daily and hourly are all set. The callback that
                        // completes the set clears only its own flag, so the other two stay true
                        // until a swipe refresh or the next parseFeeds clears them all.
                        if (alerts.parsed && daily.parsed && hourly.parsed) {
                            alerts.parsed = false
                            build()
                        }
                    }
                } else {
                    // The receive path reuses error with the message "No content", so a null body
                    // and a request failure show the same cache message and toast.
                    if (!noInternet) {
                        noInternet = true
                        error("No content")
                    }
                }
            }

            override fun error(error: String) {

                mAct.runOnUiThread {
                    // With a toolbar the fragment is popped off the back stack; without one only
                    // the loading state ends, so the screen stays in place. Exceptions raised
                    // inside this block are caught and ignored.
                    try {
                    mAct.showCacheMessage()
                    mAct.displayToast("There was an error loading the content. Try again later")

                        if (usesToolbar) {
                            fragmentCoordinator.popBackStack(this@WeatherFragment)
                        } else {
                            mAct.unblockLoadingChanges()
                            mAct.stopLoading()
                        }
                    } catch (_: Exception){}
                }

            }
        }, Pair("x-api-key", resources.getString(R.string.aws_api_key)), param, "")
    }

    /**
     * Same flow as parseAlerts against the forecastDaily route, but the coordinates stay local.
     * When the location is missing it only shows the toast and returns, leaving the loading
     * indicator to parseAlerts, which stops it in the same case.
     */
    fun parseDaily() {
        weatherRoute = "${baseWeatherRoute}forecastDaily"

        var lat = "0.0"
        var lon = "0.0"

        if (locationUnits == LocationUnits.LOCAL) {
            if (PermissionCoordinator.getInstance().requestPermissionWithForce(PermissionCoordinator.getRequestCode(Manifest.permission.ACCESS_COARSE_LOCATION))) {
                val newLatLon = locationCoordinator.getLatLon()
                if (newLatLon != null) {
                    lat = newLatLon.first.toString()
                    lon = newLatLon.second.toString()
                } else {
                    Toast.makeText(context, "Couldn't get your location!", Toast.LENGTH_LONG).show()
                    return
                }
            }
        } else {
            lat = arguments?.get("lat") as String
            lon = arguments?.get("lon") as String
        }

        val param = arrayListOf(
            Pair("latitude", lat),
            Pair("longitude", lon)
        )

        APICoordinator.getInstance().GET(weatherRoute, object : ReturnDelegate<String> {

            override fun receive(content: String?) {
                if (content != null) {
                    daily.fullJSON = getDailyFeed(content)
                    daily.setFeed()
                    daily.parsed = true
                    mAct.runOnUiThread {
                        if (alerts.parsed && daily.parsed && hourly.parsed) {
                            daily.parsed = false
                            build()
                        }
                    }
                } else {
                    if (!noInternet) {
                        noInternet = true
                        error("No content")
                    }
                }
            }

            override fun error(error: String) {

                mAct.runOnUiThread {
                    try {
                        mAct.showCacheMessage()
                        mAct.displayToast("There was an error loading the content. Try again later")

                        if (usesToolbar) {
                            fragmentCoordinator.popBackStack(this@WeatherFragment)
                        } else {
                            mAct.unblockLoadingChanges()
                            mAct.stopLoading()
                        }
                    } catch (_: Exception) {

                    }
                }

            }
        }, Pair("x-api-key", resources.getString(R.string.aws_api_key)), param, "")
    }

    /**
     * Same flow against the forecastHourly route. Its feed drives the current-conditions card,
     * because bind and setupAlternateLayout read its first element.
     */
    private fun parseHourly() {
        weatherRoute = "${baseWeatherRoute}forecastHourly"

        var lat = "0.0"
        var lon = "0.0"

        if (locationUnits == LocationUnits.LOCAL) {
            if (PermissionCoordinator.getInstance().requestPermissionWithForce(PermissionCoordinator.getRequestCode(Manifest.permission.ACCESS_COARSE_LOCATION))) {
                val newLatLon = locationCoordinator.getLatLon()
                if (newLatLon != null) {
                    lat = newLatLon.first.toString()
                    lon = newLatLon.second.toString()
                } else {
                    Toast.makeText(context, "Couldn't get your location!", Toast.LENGTH_LONG).show()
                    return
                }
            }
        } else {
            lat = arguments?.get("lat") as String
            lon = arguments?.get("lon") as String
        }

        val param = arrayListOf(
            Pair("latitude", lat),
            Pair("longitude", lon)
        )

        APICoordinator.getInstance().GET(weatherRoute, object : ReturnDelegate<String> {

            override fun receive(content: String?) {
                if (content != null) {
                    hourly.fullJSON = getHourlyFeed(content)
                    hourly.setFeed()
                    hourly.parsed = true
                    mAct.runOnUiThread {
                        if (alerts.parsed && daily.parsed && hourly.parsed) {
                            hourly.parsed = false
                            build()
                        }
                    }
                } else {
                    if (!noInternet) {
                        noInternet = true
                        error("No content")
                    }
                }
            }

            override fun error(error: String) {

                mAct.runOnUiThread {
                    try {
                        mAct.showCacheMessage()
                        mAct.displayToast("There was an error loading the content. Try again later")

                        if (usesToolbar) {
                            fragmentCoordinator.popBackStack(this@WeatherFragment)
                        } else {
                            mAct.unblockLoadingChanges()
                            mAct.stopLoading()
                        }
                    } catch (_: Exception) {

                    }
                }

            }
        }, Pair("x-api-key", resources.getString(R.string.aws_api_key)), param, "")
    }

    /**
     * Handles results for either location request code. The coordinator is asked to locate first,
     * and the feeds are refetched only if the first result is granted; an empty result array, for
     * example after a cancelled request, returns without a refetch.
     */
    override fun onPermissions(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {

        if (requestCode == PermissionCoordinator.getRequestCode(Manifest.permission.ACCESS_COARSE_LOCATION) ||
                requestCode == PermissionCoordinator.getRequestCode(Manifest.permission.ACCESS_FINE_LOCATION)
                ) {
            locationCoordinator.askForLocation()
            locationCoordinator.getLocation()
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                return
            }
            parseFeeds()
        }

    }

    /**
     * Builds a new Moshi for each call with StringArrayListMoshiAdapter added before
     * KotlinJsonAdapterFactory, and Moshi consults earlier-added adapters first. The cast throws
     * if fromJson yields null, as it does for a body that is the JSON literal null.
     */
    private fun getAlertsFeed(feed: String) : WeatherAlertsFeed {
        val moshi = Moshi.Builder()
            .add(StringArrayListMoshiAdapter())
            .add(KotlinJsonAdapterFactory()).build()
        val jsonAdapter: JsonAdapter<WeatherAlertsFeed> = moshi.adapter(WeatherAlertsFeed::class.java)
        return jsonAdapter.fromJson(feed) as WeatherAlertsFeed
    }

    /**
     * Same decoding as getAlertsFeed, targeting WeatherDailyFeed.
     */
    fun getDailyFeed(feed: String) : WeatherDailyFeed {
        val moshi = Moshi.Builder()
            .add(StringArrayListMoshiAdapter())
            .add(KotlinJsonAdapterFactory()).build()
        val jsonAdapter: JsonAdapter<WeatherDailyFeed> = moshi.adapter(WeatherDailyFeed::class.java)
        return jsonAdapter.fromJson(feed) as WeatherDailyFeed
    }

    /**
     * Same decoding as getAlertsFeed, targeting WeatherHourlyFeed.
     */
    private fun getHourlyFeed(feed: String) : WeatherHourlyFeed {
        val moshi = Moshi.Builder()
            .add(StringArrayListMoshiAdapter())
            .add(KotlinJsonAdapterFactory()).build()
        val jsonAdapter: JsonAdapter<WeatherHourlyFeed> = moshi.adapter(WeatherHourlyFeed::class.java)
        return jsonAdapter.fromJson(feed) as WeatherHourlyFeed
    }

    /**
     * Runs on the UI thread once all three feeds have arrived. It marks the first launch done,
     * pushes refreshed data into the existing pages, then rebuilds the pager, tabs and listeners
     * and fills the card.
     */
    private fun build() {

        initialLaunch = false

        // On a swipe refresh the old page fragments get the new feeds through updateFeeds before
        // the adapter is replaced.
        if (refreshed) {
            refreshed = false
            updateFeeds()
        }

        // The adapter and tab mediator are created only while the fragment is attached; the
        // mediator titles position 0 "Current", 1 "Hourly" and any higher position "Daily".
        if (isAdded) {
            viewPager.adapter = WeatherAdapter(childFragmentManager)
            TabLayoutMediator(tabLayout, viewPager) { tab, position ->
                tab.text = when (position) {
                    0 -> "Current"
                    1 -> "Hourly"
                    else -> "Daily"
                }
            }.attach()
        }

        // With three pages and a limit of 3, every page is created and kept, which is what lets
        // updateFeeds reach all three page fragments.
        viewPager.offscreenPageLimit = 3
        // Stops the pager from saving and restoring its own state, so each build starts from the
        // freshly created adapter.
        viewPager.isSaveEnabled = false

        swipeRefreshLayout.isRefreshing = false
        // A pull clears the three parsed flags and sets refreshed, so the next complete set of
        // responses calls build, and build calls updateFeeds.
        swipeRefreshLayout.setOnRefreshListener {
            swipeRefreshLayout.isRefreshing = true
            refreshed = true
            alerts.parsed = false
            daily.parsed = false
            hourly.parsed = false
            parseFeeds()
        }

        // Swiping between pages is disabled; pages change only when a tab is selected.
        viewPager.isUserInputEnabled = false

        viewPager.registerOnPageChangeCallback(
            object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    currentTab = position
                    super.onPageSelected(position)
                }
            }
        )

        val map = findViewById<ImageView>(R.id.weather_map)
        map.setOnClickListener {
            callRadarFragment()
        }

        // The order matters: the location label and alerts icon are wired first, then bind fills
        // the card and ends the loading state.
        setupLocationSwapper()

        setupAlerts()

        bind()

        // In landscape at build time the alternate card is shown; in portrait its inner layout is
        // set to vertical.
        if (mAct.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setupAlternateLayout()
        } else {
            alternative.findViewById<LinearLayout>(R.id.weather_alt_linear_layout).orientation = LinearLayout.VERTICAL
        }
    }

    /**
     * Tapping the city label opens a dialog with two radio buttons, inflated fresh on each tap.
     * The app button is labelled with the "city" argument. The local button needs the location
     * permission; if it is refused, the checks revert to the app button and a toast explains why.
     */
    private fun setupLocationSwapper() {
        val locationView = findViewById<AppCompatTextView>(R.id.weather_city_state)
        locationView.setOnClickListener {
            val radioButtonView = LayoutInflater.from(mAct).inflate(R.layout.weather_radio_buttons, null, false)
            val appButton = radioButtonView.findViewById<RadioButton>(R.id.weather_radio_app_location)
            appButton.text = arguments?.get("city").toString()
            appButton.setOnClickListener {
                changeLocation(LocationUnits.APP)
            }
            val localButton = radioButtonView.findViewById<RadioButton>(R.id.weather_radio_local_location)
            localButton.setOnClickListener {
                if (PermissionCoordinator.getInstance().requestPermissionWithForce(PermissionCoordinator.getRequestCode(Manifest.permission.ACCESS_COARSE_LOCATION))) {
                    changeLocation(LocationUnits.LOCAL)
                } else {
                    localButton.isChecked = false
                    appButton.isChecked = true
                    Toast.makeText(context, "Couldn't get your location! Please Allow Location Permissions", Toast.LENGTH_LONG).show()
                }
            }
            // changeLocation caches each pick at once; the reload waits until the dialog reports
            // back and only happens when locationChanged was set.
            OCVDialog.createDialog(mAct, "Location", radioButtonView, object : ReturnDelegate<Boolean> {
                // Reload once the dialog closes if a different location was picked
                override fun receive(value: Boolean?) {
                    if (locationChanged) {
                        locationChanged = false
                        onViewInflated()
                    }
                }

                override fun error(error: String) {}
            })
        }
    }

    /**
     * With no alerts feed, the icon is hidden and the city label's right margin is set to 64dp.
     * Otherwise tapping the icon opens a dialog that lists every alert; a non-null empty feed
     * keeps the icon and opens an empty list.
     */
    private fun setupAlerts() {
        val alertsView = findViewById<ImageView>(R.id.weather_alerts)
        if (alerts.getFeed() == null) {
            alertsView.visibility = View.GONE
            val cityLayoutParams = findViewById<AppCompatTextView>(R.id.weather_city_state).layoutParams as ConstraintLayout.LayoutParams
            cityLayoutParams.setMargins(0, mAct.getDP(12), mAct.getDP(64), mAct.getDP(12))
        } else {
            alertsView.setOnClickListener {
                val alertView = LayoutInflater.from(mAct).inflate(R.layout.weather_alert_dialog, null, false)
                val dialog = Dialog(mAct)
                dialog.setContentView(alertView)
                dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
                val linearLayout = dialog.findViewById<LinearLayout>(R.id.weather_alerts_linear)
                val close = dialog.findViewById<ImageView>(R.id.weather_alerts_close)
                close.setOnClickListener {
                    dialog.dismiss()
                }
                for (alert in alerts.getFeed()!!) {
                    buildAlertItem(alert, linearLayout)
                }
                dialog.show()
            }
        }
    }

    /**
     * Builds one alert row in code: a RelativeLayout holding an 18sp title of the form "name -
     * short localized start date", a 10dp bottom margin, then a 1dp light-grey divider with its
     * own 10dp margin. Tapping the row opens the detail dialog.
     */
    private fun buildAlertItem(alert: WeatherAlertsItem, linearLayout: LinearLayout) {
        val alertItemView = RelativeLayout(mAct)
        alertItemView.setBackgroundColor(mAct.resources.getColor(R.color.weather_card))
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        alertItemView.layoutParams = params
        val alertTitle = TextView(mAct)
        alertTitle.textSize = 18f
        alertTitle.setTextColor(mAct.resources.getColor(R.color.weather_dark_text))
        val titleParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        alertTitle.layoutParams = titleParams
        // ZonedDateTime.parse with no formatter expects ISO text that includes an offset, and
        // throws on other input.
        val zonedTimeStart = ZonedDateTime.parse(alert.timestamps.beginsISO)
        alertTitle.text = "${alert.details.name} - ${zonedTimeStart.format(DateTimeFormatter.ofLocalizedDate(
            FormatStyle.SHORT))}"
        alertItemView.addView(alertTitle)
        // The row's layout params were set above as LinearLayout.LayoutParams, so this cast holds;
        // the margin is applied before the row is added to the list.
        val alertLayoutParams = alertItemView.layoutParams as LinearLayout.LayoutParams
        alertLayoutParams.setMargins(0, 0, 0, mAct.getDP(10))
        linearLayout.addView(alertItemView)
        val line = View(mAct)
        line.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mAct.getDP(1))
        (line.layoutParams as LinearLayout.LayoutParams).setMargins(0, 0, 0, mAct.getDP(10))
        line.setBackgroundColor(Color.LTGRAY)
        linearLayout.addView(line)
        alertItemView.setOnClickListener {
            buildAlertDetailItem(alert)
        }
    }

    /**
     * Shows one alert's details in a dialog: title, issue and expiry times, description and
     * severity, plus close, ok and share actions.
     */
    private fun buildAlertDetailItem(alert: WeatherAlertsItem) {
        val alertView = LayoutInflater.from(mAct).inflate(R.layout.weather_alert_dialog_detail, null, false)
        val dialog = Dialog(mAct)
        dialog.setContentView(alertView)
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        val title = dialog.findViewById<AppCompatTextView>(R.id.weather_alerts_title)
        title.text = alert.details.name
        val zonedTimeStart = ZonedDateTime.parse(alert.timestamps.beginsISO, DateTimeFormatter.ISO_DATE_TIME)
        val zonedTimeExpires = ZonedDateTime.parse(alert.timestamps.expiresISO)
        // Produces the full month name, a two-digit day, the year, then a 12-hour time with
        // seconds and an AM/PM marker.
        val dtf = DateTimeFormatter.ofPattern("MMMM dd, yyyy 'at' h:mm:ss a")
        val dateIssued = dialog.findViewById<AppCompatTextView>(R.id.weather_alerts_date_issued)
        dateIssued.text = "Date Issued: ${zonedTimeStart.format(dtf)}"
        val expires = dialog.findViewById<AppCompatTextView>(R.id.weather_alerts_expires)
        expires.text = "Expires: ${zonedTimeExpires.format(dtf)}"
        val body = dialog.findViewById<AppCompatTextView>(R.id.weather_alerts_description)
        body.text = "Description: ${alert.details.body}"
        val sev = dialog.findViewById<AppCompatTextView>(R.id.weather_alerts_severity)
        // Severity comes from the second dot-separated part of the type; for a type such as "X.W"
        // that part is "W", shown as "Warning". A type with no dot leaves the severity view as the
        // layout set it.
        val splitString = alert.details.type.split(".")
        if (splitString.size > 1) {
            sev.text = "Severity: ${getSeverity(splitString[1])}"
        }
        val close = dialog.findViewById<ImageView>(R.id.weather_alerts_close)
        close.setOnClickListener {
            dialog.dismiss()
        }
        val ok = dialog.findViewById<AppCompatTextView>(R.id.weather_alerts_ok)
        ok.setOnClickListener {
            dialog.dismiss()
        }
        // The shared text joins issue date, description, expiry and severity with newlines, with a
        // blank line after the description; the alert title is not included.
        val share = dialog.findViewById<AppCompatTextView>(R.id.weather_alerts_share)
        share.setOnClickListener {
            val detailString = "${dateIssued.text}\n${body.text}\n\n${expires.text}\n${sev.text}"
            mAct.share(detailString)
        }
        dialog.show()
    }

    /**
     * Maps a one-letter code to its label; any other code gives an empty label, so the view then
     * reads "Severity: ".
     */
    private fun getSeverity(sev: String) : String {
        return when (sev) {
            "F" -> "Forecast"
            "O" -> "Outlook"
            "S" -> "Statement"
            "Y" -> "Advisory"
            "W" -> "Warning"
            "A" -> "Watch"
            else -> ""
        }
    }

    /**
     * Ends the loading state and fills the default card from the first hourly entry; the hourly
     * feed must be non-null and non-empty, or the !! and [0] accesses throw.
     */
    private fun bind() {

        mAct.unblockLoadingChanges()
        mAct.stopLoading()

        val cityState = findViewById<AppCompatTextView>(R.id.weather_city_state)
        val conditions = default.findViewById<AppCompatTextView>(R.id.weather_status)
        val temp = default.findViewById<AppCompatTextView>(R.id.weather_temp)
        val feelsLike = default.findViewById<AppCompatTextView>(R.id.weather_card_feels_like)
        val image = default.findViewById<ImageView>(R.id.weather_image)
        val status = default.findViewById<AppCompatTextView>(R.id.weather_last_updated)
        // The down-arrow suffix marks the label as tappable; the content description gives screen
        // readers the same location without the arrow.
        if (locationUnits == LocationUnits.APP) {
            cityState.text = "${arguments?.get("city").toString()} ▼"
            cityState.contentDescription = "Showing Weather From ${arguments?.get("city").toString()}"
        } else {
            cityState.text = "Current Location ▼"
            cityState.contentDescription = "Showing Weather From Current Location"
        }

        conditions.text = hourly.getFeed()!![0].title

        // The default card writes the temperature unit with escape characters after the degree
        // sign, while the alternate card uses plain °F and °C.
        if (temperatureUnits == TemperatureUnits.FAHRENHEIT) {
            temp.text = "${toIntStringNA(hourly.getFeed()!![0].tempF)}\u00b0\ua730"
        } else {
            temp.text = "${toIntStringNA(hourly.getFeed()!![0].tempC)}\u00b0\u1d04"
        }

        if (temperatureUnits == TemperatureUnits.FAHRENHEIT) {
            feelsLike.text = "Feels like ${toIntStringNA(hourly.getFeed()!![0].feelslikeF)}°F"
        } else {
            feelsLike.text = "Feels like ${toIntStringNA(hourly.getFeed()!![0].feelslikeC)}°C"
        }
        // Takes the text before the first dot, for example "pcloudy.png" becomes "pcloudy". If it
        // contains "pcloudy" in any case, every lowercase "p" is replaced with "m", giving
        // "mcloudy", which is looked up as drawable ic_mcloudy; getIdentifier returns 0 when no
        // such drawable exists.
        val icon = hourly.getFeed()!![0].icon!!.split(".")[0]
        val iconReplace = if (icon.contains("pcloudy", true))
            icon.replace("p", "m")
        else icon

        image.setImageResource(mAct.resources.getIdentifier("ic_${iconReplace}", "drawable", mAct.packageName))

        setLastUpdatedTime(status)

        // The listener runs once after the next layout pass and removes itself. If the
        // last-updated text wrapped, it records that in altLayoutFromTextSize and switches to the
        // alternate card.
        val vto = status.viewTreeObserver
        vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            // Switch to the alternate card when the last-updated text wraps
            override fun onGlobalLayout() {
                status.viewTreeObserver.removeOnGlobalLayoutListener(this)
                if (status.lineCount > 1) {
                    altLayoutFromTextSize = true
                    setupAlternateLayout()
                }
            }
        })

        // Settings
        val settings = default.findViewById<ImageView>(R.id.weather_settings)
        val settingsBack = default.findViewById<ImageView>(R.id.weather_settings_circle)
        // Without a toolbar, the card's settings circle opens settings with the same reload-on-pop
        // flow as the menu item; with a toolbar both card icons are hidden because the menu
        // provides settings.
        if (!usesToolbar) {
            settingsBack.imageTintList = ColorStateList.valueOf(mAct.resources.getColor(R.color.weather_transparent))
            settingsBack.setOnClickListener {
                val settingsFragment = WeatherSettings.newInstance(
                    OCVArgs(SerialPair("title", "Settings"), SerialPair("usesToolbar", usesToolbar)),
                    mAct
                )
                fragmentCoordinator.addOnFragmentPoppedListener(
                    { onViewInflated() },
                    settingsFragment
                )
                fragmentCoordinator.newFragment(settingsFragment)
            }
        } else {
            settings.visibility = View.GONE
            settingsBack.visibility = View.GONE
        }
    }

    /**
     * The choice is cached straight away, but locationChanged is set only when the mode really
     * differs, so picking the current mode again causes no reload.
     */
    private fun changeLocation(newLocation: LocationUnits) {
        transactionCoordinator.cache("weather_location", "isUsingLocal", (newLocation == LocationUnits.LOCAL))
        if (locationUnits != newLocation) {
            locationChanged = true
        }
        locationUnits = newLocation
    }

    /**
     * Passes the latitude and longitude fields, which parseAlerts last set, under the keys "lat"
     * and "long"; popping the radar screen reruns onViewInflated.
     */
    private fun callRadarFragment() {
        val radarFragment = WeatherRadar.newInstance(OCVArgs(SerialPair("title", "Radar"), SerialPair("lat", latitude), SerialPair("long", longitude)), mAct)
        fragmentCoordinator.addOnFragmentPoppedListener({
            onViewInflated()
        }, radarFragment)
        fragmentCoordinator.newFragment(radarFragment)
    }

    /**
     * Stamps the device's current local time in the short localized time style.
     */
    private fun setLastUpdatedTime(time: AppCompatTextView) {
        time.text = "Last updated ${LocalDateTime.now().format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT))}"
    }

    /**
     * Each cast needs the fragment that createFragment stored in the holder; a null fragment makes
     * the cast throw.
     */
    private fun updateFeeds() {
        (current.fragment as WeatherCurrent).updateFeed(hourly.getFeed(), daily.getFeed())
        (hourly.fragment as WeatherHourly).updateFeed(hourly.getFeed())
        (daily.fragment as WeatherDaily).updateFeed(daily.getFeed())
    }

    /**
     * Three fixed pages backed by the child fragment manager and this fragment's lifecycle. Each
     * created page is stored in its holder and receives a snapshot of the title, toolbar flag,
     * coordinates, units and its feed.
     */
    private inner class WeatherAdapter(manager: FragmentManager) : FragmentStateAdapter(manager, lifecycle) {

        override fun getItemCount(): Int {
            return 3
        }

        override fun createFragment(position: Int): Fragment {
            when (position) {
                // The Current page gets both the hourly and the daily feed; position 1 gets only
                // hourly, and any other position gets only daily.
                0 -> {
                    current.fragment = WeatherCurrent.newInstance(
                        OCVArgs(
                            SerialPair("title", arguments?.get("title") as Serializable?), SerialPair("toolbar", usesToolbar),
                            SerialPair("latitude", latitude), SerialPair("longitude", longitude),
                            SerialPair("temperatureUnits", temperatureUnits), SerialPair("speedUnits", speedUnits),
                            SerialPair("lengthUnits", lengthUnits),
                            SerialPair("hourlyFeed", hourly.getFeed() as Serializable?), SerialPair("dailyFeed", daily.getFeed() as Serializable?)
                        ), mAct
                    )
                    return current.fragment as Fragment
                }
                1 -> {
                    hourly.fragment = WeatherHourly.newInstance(
                        OCVArgs(
                            SerialPair("title", arguments?.get("title") as Serializable?), SerialPair("toolbar", usesToolbar),
                            SerialPair("latitude", latitude), SerialPair("longitude", longitude),
                            SerialPair("temperatureUnits", temperatureUnits), SerialPair("speedUnits", speedUnits),
                            SerialPair("lengthUnits", lengthUnits),
                            SerialPair("feed", hourly.getFeed() as Serializable?)
                        ), mAct
                    )
                    return hourly.fragment as Fragment
                }
                else -> {
                    daily.fragment = WeatherDaily.newInstance(
                        OCVArgs(
                            SerialPair("title", arguments?.get("title") as Serializable?), SerialPair("toolbar", usesToolbar),
                            SerialPair("latitude", latitude), SerialPair("longitude", longitude),
                            SerialPair("temperatureUnits", temperatureUnits), SerialPair("speedUnits", speedUnits),
                            SerialPair("lengthUnits", lengthUnits),
                            SerialPair("feed", daily.getFeed() as Serializable?)
                        ), mAct
                    )
                    return daily.fragment as Fragment
                }
            }
        }
    }

    /**
     * Clears the flags before any request starts, so flags left true by an earlier round cannot
     * start a build early; build then waits for all three flags, whatever order the callbacks run
     * in.
     */
    private fun parseFeeds() {
        alerts.parsed = false
        daily.parsed = false
        hourly.parsed = false
        parseAlerts()
        parseDaily()
        parseHourly()
    }

    override fun onClick(view: View) {

    }

    /**
     * Hides the default card and fills the alternate one from the first hourly entry, as bind
     * does, except for the icon and location label. It is called from build in landscape and from
     * bind's layout listener.
     */
    internal fun setupAlternateLayout() {
        default.visibility = View.GONE
        alternative.visibility = View.VISIBLE
        val conditions = alternative.findViewById<AppCompatTextView>(R.id.weather_status)
        val temp = alternative.findViewById<AppCompatTextView>(R.id.weather_temp)
        val feelsLike = alternative.findViewById<AppCompatTextView>(R.id.weather_card_feels_like)
        val status = alternative.findViewById<AppCompatTextView>(R.id.weather_last_updated)

        conditions.text = hourly.getFeed()!![0].title

        if (temperatureUnits == TemperatureUnits.FAHRENHEIT) {
            temp.text = "${toIntStringNA(hourly.getFeed()!![0].tempF)}°F"
        } else {
            temp.text = "${toIntStringNA(hourly.getFeed()!![0].tempC)}°C"
        }

        if (temperatureUnits == TemperatureUnits.FAHRENHEIT) {
            feelsLike.text = "Feels like ${toIntStringNA(hourly.getFeed()!![0].feelslikeF)}°F"
        } else {
            feelsLike.text = "Feels like ${toIntStringNA(hourly.getFeed()!![0].feelslikeC)}°C"
        }

        setLastUpdatedTime(status)

        // Settings
        val settings = alternative.findViewById<ImageView>(R.id.weather_settings)
        val settingsBack = alternative.findViewById<ImageView>(R.id.weather_settings_circle)
        if (!usesToolbar) {
            settingsBack.imageTintList = ColorStateList.valueOf(mAct.resources.getColor(R.color.weather_transparent))
            settingsBack.setOnClickListener {
                val settingsFragment = WeatherSettings.newInstance(
                    OCVArgs(SerialPair("title", "Settings"), SerialPair("usesToolbar", usesToolbar)),
                    mAct
                )
                fragmentCoordinator.addOnFragmentPoppedListener(
                    { onViewInflated() },
                    settingsFragment
                )
                fragmentCoordinator.newFragment(settingsFragment)
            }
        } else {
            settings.visibility = View.GONE
            settingsBack.visibility = View.GONE
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {

        // Landscape lays the alternate card out horizontally. Portrait restores the default card
        // unless it was dropped because the text wrapped, in which case the alternate card stays
        // and is laid out vertically.
        when(newConfig.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                alternative.findViewById<LinearLayout>(R.id.weather_alt_linear_layout).orientation = LinearLayout.HORIZONTAL
            }
            else -> {
                if (!altLayoutFromTextSize) {
                    default.visibility = View.VISIBLE
                    alternative.visibility = View.GONE
                } else {
                    alternative.findViewById<LinearLayout>(R.id.weather_alt_linear_layout).orientation = LinearLayout.VERTICAL
                }
            }
        }

        // The rebuild runs only once hourly data exists; in landscape it shows the alternate card
        // again through build.
        if (hourly.getFeed() != null) {
            build()
        }

        super.onConfigurationChanged(newConfig)
    }

    /**
     * Creates the fragment, attaches the coordinator activity and stores the OCVArgs in its bundle
     * under the key "args".
     */
    companion object {
        @JvmStatic
        fun newInstance(
            args: OCVArgs,
            activity: CoordinatorActivity
        ) : BaseFragment {

            val weatherFragment: BaseFragment = WeatherFragment()
            weatherFragment.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            weatherFragment.setArguments(bundle)

            return weatherFragment
        }
    }
}
