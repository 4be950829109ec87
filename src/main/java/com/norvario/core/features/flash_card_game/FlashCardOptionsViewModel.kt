/*
 * Fetches a flash card feed when the view model is created. It publishes the feed as a map from
 * section name to entries, with an added "All Sections" entry, and caches the pairs under the feed
 * URL.
 */
package com.norvario.core.features.flash_card_game

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.ContactEntry

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class FlashCardOptionsViewModel(mAct: ManifestActivity, feedURL:String) : ViewModel() {
    private val _flashcardFeed = MutableStateFlow<Map<String, List<ContactEntry>>>(emptyMap())
    val flashcardFeed: StateFlow<Map<String, List<ContactEntry>>> get() = _flashcardFeed

    init {
        viewModelScope.launch {
            // The URL is split after its last slash, so "a/b/cards" gives base "a/b/" and name
            // "cards". Without a slash, the base is empty.
            val baseURL = feedURL.substring(0,feedURL.lastIndexOf('/')+1)
            val nameOfFeed = feedURL.substring(feedURL.lastIndexOf('/')+1)

            val coreAPIClient = APICoordinator.createAPI(baseURL)
            // A failed request leaves flashcardFeed as the empty map.
            val feed = APICoordinator.orNull { coreAPIClient.getFlashCardFeed(nameOfFeed) } ?: return@launch

            // Holds only entries with an image, in section order. A feed section also named "All
            // Sections" would replace it in toMap below.
            val allSectionsList = mutableListOf("All Sections" to feed.entries
                .flatMap { it.value }
                .filter { it.image != null }
            )
            feed.entries.forEach {
                allSectionsList.add(it.key to it.value)
            }
            if(allSectionsList.isNotEmpty()) {
                TransactionCoordinator.getInstance().cache("gameIIContacts", feedURL, allSectionsList)
            }

            _flashcardFeed.value = allSectionsList.toMap()
            TransactionCoordinator.getInstance().cache("gameIIContacts", feedURL, allSectionsList)
        }
    }

    fun resetAllSectionsCache(feedURL:String, sectionList: Array<String>) {
        viewModelScope.run {
            for(section in sectionList){
                val localIdentifier = section+feedURL
                // Passes null using the section-plus-URL identifier that
                // FlashCardGameViewModel.cache writes.
                TransactionCoordinator.getInstance().cache("oCVGameIISectionCache", localIdentifier, null)
            }
        }
    }
}
