/*
 * Fetches the department feed and turns it into Compose state. download hands the response to the
 * UI thread, parses it, caches the raw text on success and falls back to that cache on failure.
 * setDepartments then marks favourites from their cache, computes distances, sorts and sets
 * loaded. Favourites and push registrations persist through TransactionCoordinator: each change
 * loads the cached list, edits it and caches a fresh ArrayList. Push changes then reload
 * pushChannelList so cards recompose. The delete flow needs setDepartmentToDelete to be called
 * before showDeleteDepartmentDialog is set.
 */
package com.norvario.core.features.all_in_one

import android.location.Location
import android.util.Pair
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.norvario.core.R
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.LocationCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.error.OCVLog
import com.norvario.core.features.push_3.Push3Handler
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.transactions.FailableDelegate
import com.norvario.core.transactions.ReturnDelegate
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * State of the all in one public department picker: the departments of the app, which of them the
 * user has favourited, the push channels cached for the favourites, and the department waiting in
 * the "Remove Department" dialog.
 *
 * Favourites are cached as a list of department ids under ("AllInOnePublic", "CachedFavorites"),
 * the key ManifestParser counts for the first-open analytic. Push channels are the
 * [AllInOnePublicPushConfig]s that ManifestActivity caches under
 * ("AllInOnePublic", "CachedPushRegistrations") when a department is opened.
 */
class AllInOneViewModel(private val mAct: ManifestActivity) : ViewModel() {

    private val transactionCoordinator = TransactionCoordinator.getInstance()

    /**
     * A snapshot state list, so clearing or adding items recomposes whatever reads
     * immutableDepartmentsList.
     */
    private val departmentsList = mutableStateListOf<AllInOneDepartment>()

    /** The departments in display order: favourites first (see [sortDepartmentList]). */
    val immutableDepartmentsList: List<AllInOneDepartment>
        get() = departmentsList

    /** False until the department list has been read, from the server or from the cache. */
    val loaded = mutableStateOf(false)

    /**
     * Read together with departmentToDelete; the fragment shows the dialog only when both are set.
     */
    val showDeleteDepartmentDialog = mutableStateOf(false)

    private var deleteCandidate: AllInOneDepartment? = null

    /** The department named in the "Remove Department" dialog; set before the dialog is shown. */
    val departmentToDelete: AllInOneDepartment?
        get() = deleteCandidate

    fun setDepartmentToDelete(department: AllInOneDepartment?) {
        deleteCandidate = department
    }

    /** The cached push channels of every department, or null when none are cached. */
    var pushChannelList by mutableStateOf<List<AllInOnePublicPushConfig>?>(null)
        /**
         * Only refreshPushChannels assigns it, always from the cache, so the value mirrors what is
         * cached.
         */
        private set

    init {
        // Loaded at creation so cards can tell which departments have channels as soon as the list
        // appears.
        refreshPushChannels()
    }

    /**
     * Downloads the app's departments and shows them. When the download fails, the list cached by
     * the last successful download is shown instead.
     */
    fun download() {
        // Paired with stopLoading in receive, which runs on every path: success, the cache
        // fallback and nothing at all.
        mAct.startLoading()
        APICoordinator.getInstance().GET(
            DEPARTMENTS_ROUTE,
            object : ReturnDelegate<String> {
                override fun receive(value: String?) {
                    // The list, the loading indicator and the toast are updated on the main
                    // thread, whichever thread delivers the response.
                    mAct.runOnUiThread {
                        // A null response and a feed that fails to parse both give null here.
                        var departments = value?.let { parseDepartments(it) }
                        if (departments != null)
                            // Only text that parsed is cached, so the fallback reads a feed that
                            // parsed when it was stored.
                            transactionCoordinator.cache("AllInOnePublic", "DepartmentsFeed", value)
                        else {
                            OCVLog.e("OCV - Download Error", "Could not download the all in one departments.")
                            departments = transactionCoordinator.load<String>("AllInOnePublic", "DepartmentsFeed")
                                ?.let { parseDepartments(it) }
                            if (departments == null)
                                mAct.displayToast("Unable to load agencies. Please check your internet connection.")
                        }
                        // An empty list still sets loaded, so the fragment does not start another
                        // download for this view model.
                        setDepartments(departments ?: emptyList())
                        mAct.stopLoading()
                    }
                }
            },
            Pair("x-api-key", mAct.resources.getString(R.string.aws_api_key)),
            ArrayList()
        )
    }

    /**
     * Reads `{"data":{"departments":[{"id","title","subtitle","image","lat","long","accessCode"}]}}`
     * (the "data" wrapper may be left out); null when the text is not such a feed.
     */
    private fun parseDepartments(json: String): List<AllInOneDepartment>? {
        return try {
            val root = JSONObject(json)
            // optJSONObject gives null when "data" is missing or is not an object, and then the
            // root itself is read.
            val data = root.optJSONObject("data") ?: root
            // A missing "departments" array, or any item without "id", throws. The catch below
            // turns that into null, so one bad item discards the whole feed.
            val array = data.getJSONArray("departments")
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                // The constructor order is title, subtitle, id, image, lat, long, accessCode. A
                // missing title or subtitle becomes an empty string, and missing coordinates
                // become 0.0.
                AllInOneDepartment(
                    item.optString("title"),
                    item.optString("subtitle"),
                    item.getString("id"),
                    if (item.isNull("image")) null else item.optString("image"),
                    item.optDouble("lat", 0.0),
                    item.optDouble("long", 0.0),
                    if (item.isNull("accessCode") || item.optString("accessCode").isEmpty()) null else item.optString("accessCode")
                )
            }
        } catch (e: Exception) {
            OCVLog.e("OCV - Parse Error", "Malformed all in one departments feed: ${e.message}")
            null
        }
    }

    private fun setDepartments(departments: List<AllInOneDepartment>) {
        // Favourites are matched by department id, so a cached id that is no longer in the feed is
        // simply ignored.
        val favorites = cachedFavorites()
        val here = LocationCoordinator.getInstance().getLatLon()
        departments.forEach { department ->
            department.isFavorite.value = favorites.contains(department.id)
            // (0, 0) counts as having no coordinates. The distance is left unset, and so is every
            // distance when the device location is unknown.
            if (here != null && !(department.lat == 0.0 && department.long == 0.0)) {
                val meters = FloatArray(1)
                // Writes the distance in metres into meters[0].
                Location.distanceBetween(here.first!!, here.second!!, department.lat, department.long, meters)
                // Miles with one decimal, e.g. 12345 m gives 7.7.
                department.formattedDistance.value = (meters[0] / METERS_PER_MILE * 10).roundToInt() / 10.0
            }
        }
        // Clearing and refilling keeps the same list instance, so observers see the change instead
        // of a new object.
        departmentsList.clear()
        departmentsList.addAll(departments)
        sortDepartmentList()
        loaded.value = true
    }

    /**
     * Puts the favourites first, then the other departments, each group nearest first (departments
     * without a distance last) and then by title.
     */
    fun sortDepartmentList() {
        // Ordering false before true and reversing it puts favourites first. With nullsLast, a
        // favourite 3.2 miles away comes before a favourite with no distance. Ties fall back to a
        // case-insensitive title, so "alpha" precedes "Beta".
        val sorted = departmentsList.sortedWith(
            compareByDescending<AllInOneDepartment> { it.isFavorite.value }
                .thenBy(nullsLast()) { it.formattedDistance.value }
                .thenBy { it.title.lowercase() }
        )
        departmentsList.clear()
        departmentsList.addAll(sorted)
    }

    /**
     * A missing key gives an empty list, so callers can always add to or remove from the result.
     */
    private fun cachedFavorites(): MutableList<String> =
        transactionCoordinator.load<ArrayList<String>>("AllInOnePublic", "CachedFavorites") ?: ArrayList()

    fun addFavoriteToCache(department: AllInOneDepartment) {
        val favorites = cachedFavorites()
        // Adding an id that is already cached changes nothing and writes nothing.
        if (!favorites.contains(department.id)) {
            favorites.add(department.id)
            // Cached as an ArrayList, the type that cachedFavorites loads back.
            transactionCoordinator.cache("AllInOnePublic", "CachedFavorites", ArrayList(favorites))
        }
    }

    fun removeFavoriteFromCache(departmentID: String) {
        val favorites = cachedFavorites()
        // remove returns false for an id that is not cached, and then nothing is written.
        if (favorites.remove(departmentID))
            transactionCoordinator.cache("AllInOnePublic", "CachedFavorites", ArrayList(favorites))
    }

    private fun cachedRegistrations(): MutableList<AllInOnePublicPushConfig> =
        transactionCoordinator.load<ArrayList<AllInOnePublicPushConfig>>("AllInOnePublic", "CachedPushRegistrations")
            ?: ArrayList()

    private fun refreshPushChannels() {
        pushChannelList = transactionCoordinator.load<ArrayList<AllInOnePublicPushConfig>>("AllInOnePublic", "CachedPushRegistrations")
    }

    /** True when push channels are cached for the department, so its card shows their switches. */
    fun checkPushRegistration(department: AllInOneDepartment): Boolean =
        pushChannelList?.any { it.departmentID == department.id } == true

    /**
     * Registers the user for one push channel of the department. The switch state was already
     * turned on by the caller; it is turned back off when Push3 refuses the registration.
     */
    fun addPushRegistration(mAct: ManifestActivity, department: AllInOneDepartment, pushChannelName: String, switchState: androidx.compose.runtime.MutableState<Boolean>) {
        // Both results are moved to the UI thread, because the switch state and pushChannelList
        // are Compose state.
        Push3Handler.registerHiddenChannelListDelegate(mAct, pushChannelName, object : FailableDelegate {
            override fun onSuccess() {
                // The cached entry is marked registered only after Push3 confirms the
                // registration.
                mAct.runOnUiThread { setRegistered(department.id, pushChannelName, true) }
            }

            override fun onFailure() {
                mAct.runOnUiThread { switchState.value = false }
            }
        })
    }

    /**
     * Deregisters one push channel of the department, or, with a null name (the department is no
     * longer a favourite), every channel of it, whose cached entries are then dropped.
     */
    fun removePushRegistration(mAct: ManifestActivity, department: AllInOneDepartment, pushChannelName: String?) {
        // A single channel is deregistered and marked off without waiting for a result. Its cached
        // entry stays, so the department keeps its switches.
        if (pushChannelName != null) {
            Push3Handler.deregisterHiddenChannelList(mAct, listOf(pushChannelName))
            setRegistered(department.id, pushChannelName, false)
        } else {
            // A department with no cached channels returns here without writing anything.
            val registrations = cachedRegistrations()
            val ofDepartment = registrations.filter { it.departmentID == department.id }
            if (ofDepartment.isEmpty()) return
            // Only channels still marked registered are sent for deregistration; the department's
            // cached entries are dropped either way.
            val registered = ofDepartment.filter { it.isRegistered }.map { it.pushChannelName }
            if (registered.isNotEmpty())
                Push3Handler.deregisterHiddenChannelList(mAct, registered)
            registrations.removeAll(ofDepartment)
            transactionCoordinator.cache("AllInOnePublic", "CachedPushRegistrations", ArrayList(registrations))
            refreshPushChannels()
        }
    }

    /**
     * Matches on both the department and the channel name and edits those entries in the loaded
     * list, which is then cached again. With no match, the list is rewritten unchanged.
     */
    private fun setRegistered(departmentID: String, pushChannelName: String, registered: Boolean) {
        val registrations = cachedRegistrations()
        registrations.filter { it.departmentID == departmentID && it.pushChannelName == pushChannelName }
            .forEach { it.isRegistered = registered }
        transactionCoordinator.cache("AllInOnePublic", "CachedPushRegistrations", ArrayList(registrations))
        refreshPushChannels()
    }

    companion object {
        /** The department list of the app; APICoordinator.GET appends the app ID. */
        const val DEPARTMENTS_ROUTE = "https://app.api.appvendor.example/prod/allinone/departments/"

        /**
         * One international mile in metres, used to convert the distance from distanceBetween.
         */
        private const val METERS_PER_MILE = 1609.344f
    }
}
