/*
 * Loads an event log feed from a URL given at construction, then fetches a profile form and one
 * form per event, and exposes them to observers as state flows. The init coroutine fetches the
 * feed, keeps its event list and publishes each title with a null form. It then starts the profile
 * and event form loads as separate coroutines.
 */
package com.norvario.core.features.local_event_log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.models.static_form.FormFeed
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LocalEventLogViewModel(feedURL: String, apiKey: String) : ViewModel() {

    /**
     * Keyed by event title, and every value stays null until all event forms have loaded.
     */
    private val _eventFeeds = MutableStateFlow<Map<String, FormFeed?>>(emptyMap())
    val eventFeeds = _eventFeeds.asStateFlow()

    /**
     * Set only inside init's coroutine, so reading it before the feed loads throws.
     */
    private lateinit var eventList: List<LocalEventLogFormFeed>

    private val _formFeed = MutableStateFlow(FormFeed(null))
    val formFeed: StateFlow<FormFeed> = _formFeed.asStateFlow()

    init {
        viewModelScope.launch {
            val feedBASE = feedURL.substring(0, feedURL.lastIndexOf('/') + 1)
            val apiProvider = APICoordinator.createAPI(feedBASE)
            val feedENDPOINT = feedURL.substring(feedURL.lastIndexOf('/') + 1)
            val feed = APICoordinator.orNull { apiProvider.getLocalEventLogFeed(feedENDPOINT, apiKey) } ?: return@launch

            val response = feed as APICoordinator.Internal
            eventList = (response.data as LocalEventLogFeed).events
            // If two events share a title they become one key.
            _eventFeeds.value = eventList.associate { it.title to null }

            getProfileFormFeed((response.data as LocalEventLogFeed).profileFormURL)
            getEventFormFeeds()
        }
    }

    private fun getProfileFormFeed(url: String) {
        viewModelScope.launch {
            val feedBASE = url.substring(0, url.lastIndexOf('/') + 1)
            val apiProvider = APICoordinator.createAPI(feedBASE)
            val feedENDPOINT = url.substring(url.lastIndexOf('/') + 1)
            val feed = APICoordinator.orNull { apiProvider.getForm(feedENDPOINT) } ?: return@launch
            _formFeed.value = feed
        }

    }

    private fun getEventFormFeeds() {
        viewModelScope.launch {
            val eventForms = mutableMapOf<String, FormFeed>()
            eventList.forEach { event ->
                val feedBASE = event.formURL.substring(0, event.formURL.lastIndexOf('/') + 1)
                val apiProvider = APICoordinator.createAPI(feedBASE)
                val feedENDPOINT = event.formURL.substring(event.formURL.lastIndexOf('/') + 1)
                // A null form ends the whole coroutine, so the null placeholders stay published.
                val feed = APICoordinator.orNull { apiProvider.getForm(feedENDPOINT) } ?: return@launch
                eventForms[event.title] = feed
            }
            _eventFeeds.value = eventForms.toMap()
        }
    }

    fun getEventURLFromTitle(eventTitle: String): String {
        // Throws if no loaded event has this title.
        return eventList.find { it.title == eventTitle }!!.formURL
    }
}
