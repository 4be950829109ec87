/*
 * Saves and restores which contact entries were chosen in each section of a flash card feed,
 * storing only their IDs. cache() writes the IDs and raises the caller's load flag. loadCache()
 * reads them back, maps them onto live entries and lowers the flag.
 */
package com.norvario.core.features.flash_card_game

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.error.OCVLog
import com.norvario.core.models.ContactEntry

import java.io.ObjectInputStream
import java.net.URLEncoder

class FlashCardGameViewModel : ViewModel() {

    /**
     * run is a plain scope function, so the block runs at once on the calling thread. The
     * identifier is the section name followed by the feed URL.
     */
    fun cache(feedURL:String, sectionToCache:String, loadFlag: MutableState<Boolean>, listToCache:List<ContactEntry>){
        viewModelScope.run {
            val cacheIdentifier = sectionToCache + feedURL
            TransactionCoordinator.getInstance().cache("oCVGameIISectionCache", cacheIdentifier, listToCache.map {it.id})
            loadFlag.value = true
        }
    }

    fun loadCache(feedURL:String, sectionToCache:String, loadFlag: MutableState<Boolean>, listToLoadInto: SnapshotStateList<ContactEntry>): SnapshotStateList<ContactEntry>? {
        val cacheIdentifier = sectionToCache + feedURL
        var returnList: SnapshotStateList<ContactEntry>? = mutableStateListOf()
        val coordinator = TransactionCoordinator.getInstance()
        // Cached IDs are stored in a private file named after the package, cache key and identifier
        val fileName = coordinator.activity.packageName + "_" +
                URLEncoder.encode("oCVGameIISectionCache", "UTF-8") + "_" + URLEncoder.encode(cacheIdentifier, "UTF-8")
        // A missing file, unreadable data or a value that is not a list is logged and gives null;
        // the method then returns an empty list instead of throwing.
        val ids: List<String>? = try {
            coordinator.activity.openFileInput(fileName).use { fileStream ->
                ObjectInputStream(fileStream).use { objectStream ->
                    val cached = objectStream.readObject()
                    if (cached !is List<*>) {
                        throw ClassCastException("Expected ${List::class}, found ${cached!!::class}")
                    }
                    @Suppress("UNCHECKED_CAST")
                    cached as List<String>
                }
            }
        } catch (e: Exception) {
            OCVLog.d("OCV - Caching Error", "Couldn't read cache for " + URLEncoder.encode("oCVGameIISectionCache") + "_" + URLEncoder.encode(cacheIdentifier))
            null
        }
        // IDs are matched in cached order, and IDs with no entry are skipped. For example, cached
        // [b, a, x] with entries a and b gives [b, a]. If nothing matches, the result is null.
        if (!ids.isNullOrEmpty()) {
            for (id in ids) {
                val matchingItem = listToLoadInto.firstOrNull { it.id == id }
                matchingItem?.let { returnList!!.add(it) }
            }
            if (returnList!!.isEmpty()) {returnList = null}
        }

        // The flag is lowered on every path, including a failed read.
        loadFlag.value = false
        return returnList
    }
}
