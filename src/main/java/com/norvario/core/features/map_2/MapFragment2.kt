/*
 * Loads a map feed in one of three formats, turns it into one MapV4Feed and shows it in a two-page
 * ViewPager whose page 0 is a map and page 1 a list. onViewInflated picks the loader from the
 * subtypes argument. Each loader's callback stores the feed on the UI thread, post-processes it
 * (cached favorites, filters, tags, pin types, sorted points, date bounds) and only then calls
 * bind, which builds the pager adapter. The toolbar item and the floating toggle both call
 * togglePager, and the page listener writes the shown page into feed.pager and swaps both icons.
 */
package com.norvario.core.features.map_2

import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Parcelable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.util.Pair
import android.util.TypedValue
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.error.OCVLog
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.AnyBlogExtraMoshiAdapter
import com.norvario.core.models.BlogItemID
import com.norvario.core.models.MapFilter
import com.norvario.core.models.MapPoint
import com.norvario.core.models.MapTag
import com.norvario.core.models.MapV3Point
import com.norvario.core.models.MapV4Feed
import com.norvario.core.models.PinType
import com.norvario.core.parsers.MapV3Controller
import com.norvario.core.parsers.MapV4Controller
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.OptionsMenuManager
import com.squareup.moshi.Json
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import net.steamcrafted.materialiconlib.MaterialDrawableBuilder
import net.steamcrafted.materialiconlib.MaterialDrawableBuilder.IconValue
import net.steamcrafted.materialiconlib.MaterialIconView
import net.steamcrafted.materialiconlib.MaterialMenuInflater
import java.io.IOException
import java.io.ObjectInputStream
import java.io.Serializable
import java.net.URLEncoder
import java.util.Locale
import java.util.Vector

/**
 * A simple [BaseFragment] subclass.
 * Use the [MapFragment2.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class MapFragment2 : OCVFragment() {

    /**
     * Set by one of the three loaders before bind runs; bind, the page adapter, the page listener
     * and onCreateOptionsMenu all read it and throw if it is still unset.
     */
    lateinit var feed: MapV4Feed

    /**
     * Looked up only on the first inflation (no saved state), and togglePager and bind both depend
     * on it.
     */
    private lateinit var pager: ViewPager

    /**
     * Kept from onCreateOptionsMenu so the page listener can later change the toggle item's icon.
     */
    private lateinit var menu: Menu
    /**
     * Read from the arguments in onViewInflated; it chooses the feed loader there and the starting
     * page in bind.
     */
    private lateinit var subtypes: ArrayList<String>

    /**
     * Resolved on first use, after the layout is inflated; it is shown only when the screen has no
     * toolbar, but bind sets its icon either way.
     */
    private val fabToggle: MaterialIconView by lazy {
        findViewById<MaterialIconView>(R.id.fab_toggle)
    }


    /**
     * Retains the instance and registers for the options menu before any view is created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
        setHasOptionsMenu(true)
    }

    override fun setLayoutID() {
        layoutID = R.layout.map_main_frag
    }

    override fun onClick(v: View?) {}

    /**
     * Inflates the toggle item, wires it to togglePager and picks its icon from feed.pager. When
     * feed.pager is 1 (list shown) the icon is the map, otherwise the menu icon, which matches
     * what the page listener sets. If feed is not set yet, reading feed.pager throws after the
     * menu is already inflated and wired, and the catch logs it.
     */
    override fun onCreateOptionsMenu(
            menu: Menu,
            inflater: MenuInflater
    ) {
        super.onCreateOptionsMenu(menu, inflater)


        // Stored before the try, so the page listener can reach the menu even if inflation fails.
        this.menu = menu

        try {
            MaterialMenuInflater.with(context).inflate(R.menu.menu_map2, menu)


            val view = menu.findItem(R.id.menu_view_toggle)
            OptionsMenuManager.createMenuOptionItem(view) { togglePager() }

            val pagerType = feed.pager
            if (pagerType == 1) {
                menu.findItem(R.id.menu_view_toggle)
                        .icon = MaterialDrawableBuilder.with(mAct)
                        .setIcon(IconValue.MAP)
                        .setColor(OptionsMenuManager.navBarTextColor)
                        .build()
            } else {
                menu.findItem(R.id.menu_view_toggle)
                        .icon = MaterialDrawableBuilder.with(mAct)
                        .setIcon(IconValue.MENU)
                        .setColor(OptionsMenuManager.navBarTextColor)
                        .build()
            }
        } catch (e: Exception) {
            Log.e("OCV - Layout Error", "Menu failed to inflate")
        }
    }

    /**
     * Reads subtypes on every call, because bind needs them, but finds the pager, starts loading
     * and requests a feed only when there is no saved state.
     */
    override fun onViewInflated() {
        // GET ATTRIBUTES
        subtypes = arguments["subtypes"] as ArrayList<String>

        if (savedInstanceState == null) {
            pager = findViewById(R.id.map_pager)

            // Alert user
            mAct.startLoading()
            // Without a toolbar the floating toggle takes the place of the menu item. Clicks are
            // ignored while the activity reports that it is loading.
            if (!usesToolbar) {
                mAct.updateBGToAppColor(fabToggle)
                fabToggle.visibility = View.VISIBLE
                fabToggle.setOnClickListener {
                    if (!mAct.isLoading) {
                        togglePager()
                    }
                }
            }

            // Get Feed
            val url = arguments["feed"] as String
            // The subtype check has an order: "rtjb" wins over "v3", and any other list loads a V4
            // feed. For example ["v3","list"] loads a V3 feed and then opens on the list page.
            if (subtypes.contains("rtjb")) {
                getRTJBFeed(url)
            } else if (subtypes.contains("v3")) {
                getV3Feed(url)
            } else {
                getFeed(url)
            }
        }
    }

    // A feed that did not load stops the loading indicator and says so
    private fun feedFailed() {
        mAct.stopLoading()
        mAct.displayToast("Unable to load content. Please check your internet connection.")
    }

    /**
     * Sends a plain GET with no extra headers and parses the JSON text itself with getRTJBMapFeed,
     * where the other loaders hand parsing to their controllers.
     */
    private fun getRTJBFeed(url: String) {
        // The RTJB response wraps the map feed in its data field
        val requestDelegate = object : ReturnDelegate<String> {
            override fun receive(value: String?) {
                // A response that parses but has no data field goes to error(), which stops the
                // loading indicator started in onViewInflated and says the map did not load.
                val data = value?.let { getRTJBMapFeed(it).data }
                if (data != null) {
                    // The assignment, post-processing and bind all run inside runOnUiThread, so
                    // bind touches views on the UI thread whatever thread gives the result.
                    mAct.runOnUiThread {
                        this@MapFragment2.feed = data
                        postProcessV4()
                        bind()
                    }
                } else {
                    error("RTJBMapFeed Request Returned Null")
                }
            }

            override fun error(error: String) {
                OCVLog.e("OCV - Key not found", error)
                feedFailed()
            }
        }
        APICoordinator.getInstance().GET(url, requestDelegate, null, ArrayList(), "")
    }

    /**
     * Downloads the older point-list format, which postProcessV3 turns into a MapV4Feed before
     * bind.
     */
    private fun getV3Feed(url: String) {
        val controller = MapV3Controller(mAct)
        controller.download(
                url,
                object : ReturnDelegate<List<MapV3Point>> {
                    override fun receive(value: List<MapV3Point>?) {

                        // A feed with no points binds an empty map, as a V4 feed without
                        // points does.
                        if (value != null) {
                            mAct.runOnUiThread {
                                postProcessV3(value)
                                bind()
                            }
                        } else {
                            error("MapV3Feed Request Returned Null")
                        }
                    }

                    override fun error(error: String) {
                        OCVLog.e("OCV - Key not found", error)
                        feedFailed()
                    }
                }
        )
    }

    /**
     * Downloads a MapV4Feed. After postProcessV4 it takes the same path as the RTJB feed.
     */
    private fun getFeed(url: String) {
        val controller = MapV4Controller(mAct)

        controller.download(
                url,
                object : ReturnDelegate<MapV4Feed> {
                    override fun receive(value: MapV4Feed?) {

                        if (value != null) {
                            mAct.runOnUiThread {
                                this@MapFragment2.feed = value
                                postProcessV4()
                                bind()
                            }
                        } else {
                            error("MapV4Feed Request Returned Null")
                        }
                    }

                    override fun error(error: String) {
                        OCVLog.e("OCV - Key not found", error)
                        feedFailed()
                    }
                }
        )
    }

    /**
     * Builds the adapter and page listener only while the fragment is attached, then picks the
     * starting page. It runs once per loaded feed, inside the UI-thread block of a loader.
     */
    fun bind() {
        pager.offscreenPageLimit = 1

        if (!isAdded) {
            return
        }

        // The FragmentPagerAdapter creates each page once through getItem; later the fragment
        // manager gives back the same child fragment, so a page's arguments hold the feed object
        // given at creation.
        pager.adapter = object : FragmentPagerAdapter(childFragmentManager) {
            override fun saveState(): Parcelable? {
                val state: Bundle? = super.saveState() as Bundle?
                if (state != null) {
                    state.putParcelableArray("states", null) // Never maintain any states from the base class, just null it out

                }
                return state
            }

            override fun getItem(i: Int): Fragment {
                val frag: Fragment
                when (i) {
                    0 -> {
                        // The map page alone gets subtypes, and "sexOffender" is true whenever a
                        // "name" argument exists, whatever its value. Both pages share the
                        // detail-button and form arguments.
                        val args = OCVArgs(
                                Pair("mapFeed", feed),
                                Pair("subtypes", arguments["subtypes"]),
                                Pair("sexOffender", (arguments["name"] != null)),
                                Pair("toolbar", usesToolbar),
                                Pair("detailButton", arguments["detailButton"]),
                                Pair("detailButtons", arguments["detailButtons"]),
                                Pair("formDetailID", arguments["formDetailID"])
                        )
                        frag = MapViewFragment2.newInstance(args, mAct)
                    }
                    1 -> {
                        val args = OCVArgs(
                                Pair("mapFeed", feed),
                                Pair("toolbar", usesToolbar),
                                Pair("detailButton", arguments["detailButton"]),
                                Pair("detailButtons", arguments["detailButtons"]),
                                Pair("formDetailID", arguments["formDetailID"])
                        )
                        frag = MapListFragment2.newInstance(args, mAct)
                    }
                    else -> frag = Fragment()
                }

                return frag
            }

            override fun getPageTitle(position: Int): CharSequence? =
                    when (position) {
                        0 -> "Map"
                        1 -> "List"
                        else -> null
                    }

            // Fixed at two pages, so getItem's else branch and getPageTitle's null never come into
            // play.
            override fun getCount(): Int {
                return 2
            }
        }

        // Added before setCurrentItem below, so choosing the list page at start already updates
        // feed.pager and the icons.
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(i: Int) {
                val typedValue = TypedValue()
                mAct.theme.resolveAttribute(R.attr.foregroundColor, typedValue, true)
                val primaryText = typedValue.data

                // Recording the page here lets onCreateOptionsMenu pick the right icon when the
                // menu is built again.
                feed.pager = i

                // The icon shows the page you can switch to: on the map (0) it is the menu icon
                // for the list, on the list it is the map icon.
                if (i == 0) {
                    fabToggle.setIcon(IconValue.MENU)
                    if (menu.findItem(R.id.menu_view_toggle) != null) {
                        menu.findItem(R.id.menu_view_toggle)
                                .icon = MaterialDrawableBuilder.with(mAct)
                                .setIcon(IconValue.MENU)
                                .setColor(
                                        OptionsMenuManager.navBarTextColor
                                ).build()
                    }
                } else {
                    fabToggle.setIcon(IconValue.MAP)
                    if (menu.findItem(R.id.menu_view_toggle) != null) {
                        menu.findItem(R.id.menu_view_toggle)
                                .icon = MaterialDrawableBuilder.with(mAct)
                                .setIcon(IconValue.MAP)
                                .setColor(
                                        OptionsMenuManager.navBarTextColor
                                )
                                .build()
                    }
                }
            }

            override fun onPageScrolled(
                    i: Int,
                    v: Float,
                    i1: Int
            ) {
            }

            override fun onPageScrollStateChanged(i: Int) {}
        })
        // A "list" subtype opens on page 1; any other case opens on the map.
        if (subtypes.contains("list")) {
            pager.setCurrentItem(1)
        } else {
            pager.setCurrentItem(0)
        }
        // The fab icon is also set here directly, so it matches the starting page even if no
        // selection change is reported.
        if (pager.currentItem == 0) {
            fabToggle.setIcon(IconValue.MENU)
        } else {
            fabToggle.setIcon(IconValue.MAP)
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        this.setHasOptionsMenu(false)

    }

    override fun onPause() {
        super.onPause()
        val BLANK = Bundle()
        this.onSaveInstanceState(BLANK)
    }

    /**
     * Flips between the two pages. The page listener then updates feed.pager and both icons.
     */
    private fun togglePager() {
        if (pager.currentItem == 0) {
            pager.setCurrentItem(1)
        } else {
            pager.setCurrentItem(0)
        }
    }

    /**
     * Order matters: favorites are marked on the points before they are sorted, filters and tags
     * are parsed, and pin-type names are turned into enums before anything reads them.
     */
    fun postProcessV4() {

        getFavoritesFromCache()

        processFilters()

        // Every tag starts unselected. A feed with no tags leaves parsedTags null.
        feed.parsedTags = feed.tags?.map { MapTag(it, false) }

        processPinTypes()

        (feed.points as MutableList<MapPoint>).sort()

        // The JSON date bounds may come as a Boolean, which gives 0, or as a number, which is cut
        // down to a Long. For example, 1500.7 becomes 1500, and a null also gives 0.
        feed.userStartDate = when (feed.minDate) {
            is Boolean -> {
                0L
            }
            else -> {
                (feed.minDate as Double?)?.toLong() ?: 0L
            }
        }
        feed.userEndDate = when (feed.maxDate) {
            is Boolean -> {
                0L
            }
            else -> {
                (feed.maxDate as Double?)?.toLong() ?: 0L
            }
        }
    }

    /**
     * Marks each point whose pinID is in the cached favorites Vector. A failed read makes the
     * inner catch return null, then obj!! throws, and the outer catch logs it and leaves every
     * point unfavorited.
     */
    private fun getFavoritesFromCache() {
        try {
            val transactionCoordinator = TransactionCoordinator.getInstance()
            // With URLEncoder, "map" and "favorites" are unchanged, so the name is the package
            // name followed by _map_favorites.
            val filename = transactionCoordinator.activity.packageName + "_" + URLEncoder.encode(
                    "map",
                    "UTF-8"
            ) + "_" + URLEncoder.encode("favorites", "UTF-8")
            val obj = try {
                transactionCoordinator.activity.openFileInput(filename).use { fileIn ->
                    ObjectInputStream(fileIn).use { input ->
                        val cached = input.readObject()
                        // Anything other than a Vector is rejected here and handled like a missing
                        // cache.
                        if (cached !is Vector<*>) {
                            throw ClassCastException("Expected " + Vector::class + ", found " + cached::class)
                        }
                        cached
                    }
                }
            } catch (e: Exception) {
                OCVLog.d("OCV - Caching Error", "Couldn't read cache for " + URLEncoder.encode("map") + "_" + URLEncoder.encode("favorites"))
                null
            }

            // For each cached ID only the first point with that pinID is marked. An ID that
            // matches no point changes nothing.
            for (favPinID in obj!! as Vector<String>) {
                for (point in feed.points) {
                    if (favPinID == point.pinID) {
                        point.favorited = true
                        break
                    }
                }
            }
        } catch (e: Exception) {
            OCVLog.d("OCV - Caching Error", "No favorites cached, leaving all as unfavorited")
        }
    }

    /**
     * Builds the filter tree from the primary item list and the secondary map keyed by primary
     * item. For example, primary ["Parks","Schools"] with secondary {"Parks":["Dog","Playground"]}
     * gives Parks with two child filters and Schools with none. Empty primary items are skipped,
     * and every filter starts unchecked.
     */
    private fun processFilters() {

        val parsedFilters = ArrayList<MapFilter>()
        // The titles are held on MapFilter, not on the feed, so every user of MapFilter sees the
        // titles of the last feed processed.
        MapFilter.primaryFilterTitle = feed.filterPrimary?.title
        MapFilter.secondaryFilterTitle = feed.filterSecondary?.title

        loop@ for (filterRaw in feed.filterPrimary?.items ?: emptyList<String>()) {
            if (filterRaw == "") {
                continue
            }
            for ((key, value) in feed.filterSecondary?.items ?: emptyMap<String, List<String>>()) {
                if (key == filterRaw) {
                    val secondaryFilters = ArrayList<MapFilter>()
                    value.forEach { filter -> secondaryFilters.add(MapFilter(filter, false, null)) }
                    parsedFilters.add(MapFilter(filterRaw, false, secondaryFilters))
                    continue@loop
                }
            }
            // no secondary filters
            parsedFilters.add(MapFilter(filterRaw, false, null))
        }
        // The list is copied into a read-only list, so later changes to the local list do not
        // reach the feed.
        feed.parsedFilters = parsedFilters.toList()
    }

    private fun processPinTypes() {
        // Color and icon names are uppercased with Locale.US so the enum lookup does not depend on
        // the device locale, for example the Turkish dotless i. An unknown name keeps the pin's
        // default (red, white circle).
        feed.pinTypes?.values?.forEach { type ->
            type.color?.let { runCatching { type.pinColor = PinType.PinColor.valueOf(it.uppercase(Locale.US)) } }
            type.icon?.let { runCatching { type.pinIcon = PinType.PinIcon.valueOf(it.uppercase(Locale.US)) } }
        }
    }

    /**
     * Turns the V3 points into a MapV4Feed: filters, pin types, points and tags are built straight
     * from the points. The date bounds are the smallest start date and the largest end date, or
     * null when no point has one. Favorites and sorting are then applied as in the V4 path.
     */
    private fun postProcessV3(oldFeed: List<MapV3Point>) {
        val v4Feed = MapV4Feed(mutableListOf(), null, null, false, null, null, 0, null, mutableListOf(), false, "", null, 0L, 0L, null)
        v4Feed.parsedFilters = processV3Filters(oldFeed)
        v4Feed.minDate = oldFeed.mapNotNull { it.startDate }.minOrNull()?.toDouble()
        v4Feed.maxDate = oldFeed.mapNotNull { it.endDate }.maxOrNull()?.toDouble()
        v4Feed.pinTypes = processPinTypes(oldFeed)
        v4Feed.points = processPoints(oldFeed)
        v4Feed.parsedTags = processTags(oldFeed)
        feed = v4Feed

        getFavoritesFromCache()
        (feed.points as MutableList<MapPoint>).sort()

        // Here the bounds are always Double or null, so there is no Boolean case. A feed without
        // dates gives 0 for both.
        feed.userStartDate = (feed.minDate as Double?)?.toLong() ?: 0L
        feed.userEndDate = (feed.maxDate as Double?)?.toLong() ?: 0L
    }

    /**
     * The filter titles come from the first point with a sort name and the first with a secondary
     * sort name. Points are then grouped by sort value, in first-seen order. For example, points
     * (A,x), (A,y) and (B,"") give filter A with secondary filters x and y, and filter B with
     * none.
     */
    private fun processV3Filters(oldFeed: List<MapV3Point>): List<MapFilter> {
        loop@ for (point in oldFeed) {
            if (point.sort?.name == null) {
                continue
            }
            MapFilter.primaryFilterTitle = point.sort!!.name
            break@loop
        }

        loop@ for (point in oldFeed) {
            if (point.sortSecondary?.name == null) {
                continue
            }
            MapFilter.secondaryFilterTitle = point.sortSecondary!!.name
            break@loop
        }

        val filters = ArrayList<MapFilter>()

        for (point in oldFeed) {
            if ((point.sort?.value == null) || (point.sort!!.value == "")) {
                continue
            }

            var filterAlreadyCreated: MapFilter? = null

            // Values are unique in filters, since a new filter is added only when no match exists,
            // so at most one match is found.
            for (filter in filters) {
                if (filter.value == point.sort!!.value) {
                    filterAlreadyCreated = filter
                }
            }

            var filter: MapFilter? = null
            if (filterAlreadyCreated == null) {
                filter = MapFilter(
                        point.sort!!.value, false, null
                )
            }

            val secondaryFilterValue = point.sortSecondary?.value

            // A point without a secondary value adds its primary filter only if it is new. An
            // existing filter is left as it is.
            if ((secondaryFilterValue == null) || (secondaryFilterValue == "")) {
                if (filter != null) {
                    filters.add(filter)
                }
                continue
            }

            val secondaryFilter = MapFilter(
                    point.sortSecondary!!.value, false, null
            )
            if (filterAlreadyCreated != null) {

                if (filterAlreadyCreated.secondaryFilters == null) {
                    filterAlreadyCreated.secondaryFilters = listOf(secondaryFilter)
                } else {
                    // secondaryFilters is a read-only list, so appending means copying it into a
                    // mutable list and replacing it.
                    filterAlreadyCreated.secondaryFilters = filterAlreadyCreated.secondaryFilters!!.toMutableList().apply { add(secondaryFilter) }.toList()
                }
            } else {
                filter!!.secondaryFilters = listOf(secondaryFilter)
                filters.add(filter)
            }
        }
        return filters.toList()
    }

    /**
     * Makes one PinType per distinct V3 pin string, using the first point's title, or the pin
     * string when that title is empty. All of them use the white-circle icon and the color from
     * getV4Color.
     */
    private fun processPinTypes(oldFeed: List<MapV3Point>): Map<String, PinType> {
        val ret = mutableMapOf<String, PinType>()

        for (point in oldFeed) {
            if (ret.containsKey(point.type.pin)) {
                continue
            } else {
                val pinType = PinType(
                        isChecked = false,
                        color = getV4Color(point.type.pin),
                        icon = "WHITECIRCLE",
                        title = if (point.type.title == "")
                            point.type.pin
                        else
                            point.type.title
                )
                // The enum values are set here because postProcessV3 does not run the V4
                // processPinTypes.
                pinType.pinColor = PinType.PinColor.valueOf(pinType.color!!)
                pinType.pinIcon = PinType.PinIcon.valueOf(pinType.icon!!)


                ret[point.type.pin] = pinType
            }
        }
        return ret.toMap()
    }

    /**
     * Copies each V3 point into a MapPoint. The sort values become the filter fields, and type.pin
     * becomes the key into the pinTypes map built above.
     */
    private fun processPoints(oldFeed: List<MapV3Point>): MutableList<MapPoint> {
        val ret = mutableListOf<MapPoint>()
        for (point in oldFeed) {
            val item = MapPoint().apply {
                address = point.address
                description = point.description
                directions = point.directions
                email = point.email
                endDate = point.endDate
                extra = point.extra
                facebookLink = point.facebookLink
                filterPrimary = point.sort?.value
                filterSecondary = point.sortSecondary?.value
                images = point.images
                latitude = point.latitude
                longitude = point.longitude
                links = point.links
                pinID = point.pinID
                pinType = point.type.pin
                phone = point.phone
                startDate = point.startDate
                status = point.status
                subtitle = point.subtitle
                // Tags are turned into strings, the same form processTags compares, so a point's
                // tags match the parsed tag list.
                tags = point.tags?.map { it.toString() }
                titleRaw = point.title
                twitterHandle = point.twitterHandle
            }
            ret.add(item)
        }

        return ret
    }

    private fun processTags(oldFeed: List<MapV3Point>): List<MapTag> {
        val ret = mutableListOf<MapTag>()
        for (point in oldFeed) loop@ for (pointTag in point.tags.orEmpty()) {

            // Each of a point's tags is added once, in the string form that processPoints keeps;
            // a point without tags adds none.
            for (tag in ret) {
                if (tag.value == pointTag.toString()) {
                    continue@loop
                }
            }
            if (pointTag.toString() != "") {
                ret.add(MapTag(pointTag.toString()))
            }
        }
        return ret.toList()
    }

    /**
     * Matches V3 color names exactly, case included. "red" and any unknown name, such as "Red",
     * both map to REDORANGE.
     */
    private fun getV4Color(v3Color: String): String =
            when (v3Color) {
                "orange" -> "ORANGE"
                "purple" -> "PURPLE"
                "yellow" -> "YELLOW"
                "red" -> "REDORANGE"
                "blue" -> "BLUE"
                "gray" -> "LIGHTGRAY"
                "pink" -> "HOTPINK"
                "black" -> "BLACK"
                "brown" -> "BROWN"
                "green" -> "GREEN"
                else -> "REDORANGE"
            }

    companion object {

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment MapFragment2.
         */
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            // The activity is set directly on the instance, while the arguments go into the Bundle
            // as one Serializable under "args".
            val f = MapFragment2()
            f.coordinatorAct = activity
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            f.setArguments(bundle)
            return f
        }
    }

    /**
     * Builds a new Moshi instance on each call, with the blog-extra adapter before the Kotlin
     * reflection factory. A JSON null body makes the !! throw, and malformed JSON throws from
     * fromJson.
     */
    @Throws(IOException::class)
    fun getRTJBMapFeed(feed: String): RTJBMapFeed {
        val moshi: Moshi = Moshi.Builder().add(AnyBlogExtraMoshiAdapter()).add(KotlinJsonAdapterFactory()).build()
        return moshi.adapter(RTJBMapFeed::class.java).fromJson(feed)!!
    }

    /**
     * Matches the RTJB response, in which the map feed sits under "data" next to "_id" and
     * "appID". Any of the three may be missing and read as null.
     */
    data class RTJBMapFeed(
            @Json(name = "_id")
            val id: BlogItemID?,
            @Json(name = "appID")
            val appID: String?,
            @Json(name = "data")
            val data: MapV4Feed?
    ) : Serializable

    /**
     * Colors the item's title and icon with the activity's nav bar text color. mutate keeps the
     * color filter from reaching other users of the same drawable, and the click listener returns
     * true so the click counts as handled.
     */
    fun createMenuOptionItem(mAct: ManifestActivity, menuItem: MenuItem, onClick: () -> Unit) {
        val string = SpannableString(menuItem.title.toString())
        string.setSpan(ForegroundColorSpan(mAct.navBarTextColor), 0, string.length, 0)
        menuItem.title = string
        if (menuItem.icon != null) {
            menuItem.icon!!.mutate()
            menuItem.icon!!.setColorFilter(mAct.navBarTextColor, PorterDuff.Mode.SRC_ATOP)
        }
        menuItem.setOnMenuItemClickListener {
            onClick()
            true
        }
    }
}
