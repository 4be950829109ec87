package com.norvario.core.features.word_game

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class WordGameViewModel(gameID: String) : ViewModel() {
    private val transactionCoordinator = TransactionCoordinator.getInstance()

    private val _wordGameFeed = MutableStateFlow(WordGameFeed())
    val wordGameFeed: StateFlow<WordGameFeed>
        get() = _wordGameFeed

    /*
        init block determines if we need to download a new games. It does this in the following steps:
        - Get the timestamp from the date cache and current time.
        - Calculate the threshold for making a new feed
        - Check if the timestamp exists
        - If it doesn't exist, pull new puzzles and save them, as well as the date
        - If it does exist, check whether the cache is older than a week. If so, pull new puzzles and save them, as well as the date
        - If it isn't older than a week, load those saved puzzles
     */
    init {
        val now = System.currentTimeMillis()
        // 86,400,000 ms is one day, so the cache is refreshed once it is seven days (604,800,000
        // ms) old or more.
        val oneWeekMillis = 86400000L * 7
        val cachedTimeStamp = transactionCoordinator.load<Long>("OCVGame1", "CacheDate")
        if (cachedTimeStamp == null) {
            // With an empty gameID nothing is pulled or cached, and the feed stays at its default.
            if (gameID != "") { // Pull new games
                viewModelScope.launch {
                    try {
                        _wordGameFeed.value = pullWordGameFeed(gameID)
                        // The date is written only after a successful pull, so a failed download
                        // leaves the old timestamp and the refresh is tried again next time.
                        val cache = WordGameCache()
                        val dictionary = _wordGameFeed.value.dictionary!!.values.toList()
                        cache.words = _wordGameFeed.value.words
                        cache.dictionary = dictionary

                        transactionCoordinator.cache("OCVGame1", "WordData", cache)
                        transactionCoordinator.cache("OCVGame1", "CacheDate", System.currentTimeMillis())
                    } catch (e: Exception) {
                        // The feed keeps its current value when the pull fails.
                    }
                }
            }
        }
        else if (now >= cachedTimeStamp + oneWeekMillis) {
            if (gameID != "") { // Pull new games
                viewModelScope.launch {
                    try {
                        _wordGameFeed.value = pullWordGameFeed(gameID)
                        val cache = WordGameCache()
                        val dictionary = _wordGameFeed.value.dictionary!!.values.toList()
                        cache.words = _wordGameFeed.value.words
                        cache.dictionary = dictionary

                        transactionCoordinator.cache("OCVGame1", "WordData", cache)
                        transactionCoordinator.cache("OCVGame1", "CacheDate", System.currentTimeMillis())
                    } catch (e: Exception) {
                        // The feed keeps its current value when the pull fails.
                    }
                }
            }
        }
        else {
            // A cache within the week is read without checking gameID, and both reads assume the
            // word data was saved alongside the date.
            viewModelScope.launch(Dispatchers.IO) {
                val wordGameCache = transactionCoordinator.load<WordGameCache>("OCVGame1", "WordData")!!
                val wordGameFeed = WordGameFeed()
                wordGameFeed.words = wordGameCache.words
                // Each dictionary entry is keyed by the length of its first word, so if two
                // entries share that length only the last one is kept.
                wordGameFeed.dictionary = wordGameCache.dictionary!!.associateBy({it[0].length.toString()}, { it })
                _wordGameFeed.value = wordGameFeed
            }
        }
    }

    private suspend fun pullWordGameFeed(feed: String): WordGameFeed {
        val fullWebsite = feed.substring(0, feed.lastIndexOf('/') + 1)
        val jsonFeed = feed.substring(feed.lastIndexOf('/') + 1)

        val apiService: APICoordinator.API = APICoordinator.createAPI(fullWebsite)
        return apiService.getWordGame(jsonFeed).data
    }
}
