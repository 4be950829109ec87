/*
 * Loads a location feed from a URL into state flows that a screen collects, restores which
 * locations have push notifications turned on from a file cache, and keeps that cache up to date
 * as switches change. The init coroutine fetches the feed and fills the full list, the search list
 * and the polygon list. Only then does it read the cache, so registration flags are set on
 * locations that already exist. pushSwitch registers or removes a location's channel and then
 * calls cachePushRegistrations, which stores the titles of every registered location. search
 * filters the full list into searchedLocations.
 */
package com.norvario.core.features.location_notification

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.error.OCVLog
import com.norvario.core.features.push_3.Push3Handler
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.transactions.FailableDelegate
import java.io.ObjectInputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * mAct is used only to stop the activity's loading indicator once the fetch ends.
 */
class LocationNotifViewModel(mAct: ManifestActivity, feedURL: String) : ViewModel() {

	private var _locationNotifFeed = MutableStateFlow(listOf<LocationNotificationLocation>())
	val locationNotifFeed: StateFlow<List<LocationNotificationLocation>> get() = _locationNotifFeed

	private var _searchedLocations = MutableStateFlow(listOf<LocationNotificationLocation>())
	val searchedLocations: StateFlow<List<LocationNotificationLocation>> get() = _searchedLocations

	private var _polygonFeed = MutableStateFlow(listOf<PolygonObject>())
	val polygonFeed: StateFlow<List<PolygonObject>> get() = _polygonFeed

	val feed = feedURL

	init {
		viewModelScope.launch {
			try {
			// The feed URL is split into the API base (up to the last '/') and the endpoint after it
			val locationNotifFeedURL = feedURL.substring(0, feedURL.lastIndexOf('/') + 1)
			val api = APICoordinator.createAPI(locationNotifFeedURL)
			// For example, a URL ending in /api/feed.json gives a base ending in /api/ and the
			// endpoint feed.json. A URL with no '/' gives an empty base and the whole string as
			// the endpoint.
			val locationNotifEndpoint = feedURL.substring(feedURL.lastIndexOf('/') + 1)
			val response = api.getPublicLocationsFeed(locationNotifEndpoint)
			_locationNotifFeed.value = response.data.publicLocations
			// Both flows start with the same list, so the search screen shows the full feed until
			// search is first called.
			_searchedLocations.value = response.data.publicLocations

			// A missing polygon list becomes empty, so the map draws no shapes.
			_polygonFeed.value = response.data.polygons ?: listOf()

			// Must run after the feed is set, because it marks locations found in
			// _locationNotifFeed.
			loadPushRegistrations()
			} catch (e: Exception) {
				// Cancellation is rethrown so the coroutine stops when the view model is cleared,
				// instead of being logged as a feed error.
				if (e is CancellationException) throw e
				OCVLog.d("OCV - Location Feed Error", "Couldn't load location feed: ${e.message}")
			}
			// Runs after success or a logged failure, but not on cancellation, since that is
			// rethrown first.
			mAct.stopLoading()
		}
	}

	fun pushSwitch(mAct: ManifestActivity, location: LocationNotificationLocation) {
		// The card's toggle sets isRegistered before calling this, so the flag already holds the
		// new choice: true means register, false means deregister.
		if(location.isRegistered.value) {
			Push3Handler.registerHiddenChannelListDelegate(mAct as CoordinatorActivity, location.pushChannelTitle, object : FailableDelegate {
				override fun onSuccess() {
					cachePushRegistrations()
				}

				override fun onFailure() {
					mAct.displayToast("Register failed for channel: ${location.pushChannelTitle}")
					viewModelScope.launch {
						// After a failed register, the flag goes back to false after 500 ms and
						// the cache is written again without this channel.
						delay(500)
						location.isRegistered.value = false
						cachePushRegistrations()
					}
				}

			})
		} else { // is unregistered
			Push3Handler.deregisterHiddenChannelList(mAct as CoordinatorActivity, listOf(location.pushChannelTitle))
			location.isRegistered.value = false
			cachePushRegistrations()
		}
	}

	fun cachePushRegistrations() {
		val transactionCoordinator = TransactionCoordinator.getInstance()
		// Only channel titles of registered locations in the full feed are stored.
		val pushChannelTitles = _locationNotifFeed.value.mapNotNull { location ->
			if (location.isRegistered.value) { location.pushChannelTitle } else null
		}

		transactionCoordinator.cache("locationNotifV1", "testingCache", pushChannelTitles)
	}

	fun loadPushRegistrations() {
		val transactionCoordinator = TransactionCoordinator.getInstance()
		// The file name joins the app's package name with the URL-encoded "locationNotifV1" and
		// "testingCache", separated by underscores. These are the same two keys
		// cachePushRegistrations passes to cache.
		val path =
			"${transactionCoordinator.activity.packageName}_${java.net.URLEncoder.encode("locationNotifV1", "UTF-8")}_${java.net.URLEncoder.encode("testingCache", "UTF-8")}"

		// A missing file or an object that is not a List is logged and gives null, which leaves
		// every flag unchanged.
		val activeRegistrationCache = try {
			transactionCoordinator.activity.openFileInput(path).use { fis ->
				ObjectInputStream(fis).use { ois ->
					ois.readObject() as List<String>
				}
			}
		}
		catch (e: Exception) {
			OCVLog.d("OCV - Caching Error", "Couldn't read cache for ${java.net.URLEncoder.encode("locationNotifV1")}_${java.net.URLEncoder.encode("testingCache")}")
			null
		}

		// Each cached title marks the first feed location with that channel title. Titles with no
		// match are skipped, and flags are only set to true here, never cleared.
		activeRegistrationCache?.forEach {
			val location = _locationNotifFeed.value.firstOrNull { location -> location.pushChannelTitle == it }
			location?.isRegistered?.value = true
		}
	}

	fun search(searchText: String) {
		// Filters the full feed, not the previous results, so widening the text brings locations
		// back. An empty text matches every location.
		val filteredLocations = locationNotifFeed.value.filter { location ->
			location.title.contains(searchText, ignoreCase = true) ||
				location.address.contains(searchText, ignoreCase = true)
		}

		// Only update if the filtered list is different from current searchedLocations
		if (filteredLocations != searchedLocations.value) {
			_searchedLocations.value = filteredLocations
		}
	}
}
