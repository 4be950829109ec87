/*
 * Tracks favorited feature IDs for one manifest, at most three, and exposes favoritable features
 * with observable flags. Construction loads saved IDs from a file, builds the filtered list,
 * prunes stale IDs and registers a listener that rereads the file and refreshes the flags.
 * Toggling updates a flag and the IDs, then caches the list; clearing unregisters the listener.
 */
package com.norvario.core.features.favorites

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.error.OCVLog
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.transactions.Delegate
import java.io.ObjectInputStream
import java.net.URLEncoder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class FavoritesViewModel(subtypes: List<String>?, val mAct: ManifestActivity) : ViewModel() {
    /**
     * Feature types left out of the list; it is mutable so init can append more before filtering.
     */
    private val BANNED_FEATURES = mutableListOf("6", "18", "19", "23", "29", "38", "41", "53", "60", "61", "68", "71")

    private val _featureList = MutableStateFlow<List<FavoriteFeature>>(emptyList())
    val featureList: StateFlow<List<FavoriteFeature>> = _featureList

    private val cachedFavorites: MutableList<String> = mutableListOf()
    val delegate: Delegate

    init {
        val cachedList = try {
            // Reads a serialized string list from a private file named from the package name and
            // the URL-encoded manifest key; any failure, including a missing file, gives null and
            // an empty start.
            TransactionCoordinator.getInstance().activity.openFileInput(TransactionCoordinator.getInstance().activity.packageName + "_" + URLEncoder.encode("Favorites", "UTF-8") + "_" + URLEncoder.encode(mAct.manifestKey, "UTF-8")).use { fileInputStream -> ObjectInputStream(fileInputStream).use { objectInputStream -> objectInputStream.readObject() as List<String> } }
        } catch (e: Exception) {
            OCVLog.d("OCV - Caching Error", "Couldn't read cache for " + URLEncoder.encode("Favorites") + "_" + URLEncoder.encode(mAct.manifestKey))
            null
        }
        if (cachedList != null) cachedFavorites.addAll(cachedList)
        // Rereads the same file, drops null entries, replaces the stored IDs and resets every
        // listed feature's flag, so favorites saved elsewhere show here.
        delegate = Delegate {
            val currentFavorites = try {
                TransactionCoordinator.getInstance().activity.openFileInput(TransactionCoordinator.getInstance().activity.packageName + "_" + URLEncoder.encode("Favorites", "UTF-8") + "_" + URLEncoder.encode(mAct.manifestKey, "UTF-8")).use { fileInputStream -> ObjectInputStream(fileInputStream).use { objectInputStream -> return@use objectInputStream.readObject() as List<String?> } }
            } catch (e: Exception) {
                OCVLog.d("OCV - Caching Error", "Couldn't read cache for " + URLEncoder.encode("Favorites") + "_" + URLEncoder.encode(mAct.manifestKey))
                null
            } ?: listOf()
            cachedFavorites.clear()
            cachedFavorites.addAll(currentFavorites.filterNotNull())
            _featureList.value.forEach { it.isFavorited.value = currentFavorites.contains(it.feature.featureID) }
        }
        // Must run before the filter below, which reads this list.
        if (subtypes?.contains("noSubmenus") == true) {
            BANNED_FEATURES.addAll(listOf("62", "63"))
        }
        // Stamps each manifest feature with its map key as featureID, the value compared against
        // stored IDs.
        _featureList.value = mAct.manifest!!.features.map { (key, feature) ->
                feature.apply { featureID = key }
        }.filter {
                // Keeps a feature only if its type is not banned, it has no pinID and
                // notFavoritable is not true, so null counts as favoritable.
                it.type !in BANNED_FEATURES && it.pinID == null && it.notFavoritable != true
        }.map { feature -> FavoriteFeature(mutableStateOf(cachedFavorites.contains(feature.featureID)), feature) }

        // Drop cached favorites that no longer match a listed feature
        if(cachedFavorites.removeIf{ it !in _featureList.value.map { it.feature.featureID } }) {
            // Writes back only when some stored ID was removed.
            TransactionCoordinator.getInstance().cache("Favorites", mAct.manifestKey, cachedFavorites.toList())
        }
        mAct.addFavoritesListener(delegate)
    }

    fun toggleFavorite(feature: FavoriteFeature) {
        if (!feature.isFavorited.value) {
            // With three IDs stored, a fourth favorite is refused with a toast, and the unchanged
            // list is still cached below.
            if (cachedFavorites.size < 3) {
                feature.isFavorited.value = true
                cachedFavorites.add(feature.feature.featureID!!)
            } else {
                mAct.runOnUiThread { mAct.displayToast("Maximum number of favorites reached (3)") }
            }
        } else {
            feature.isFavorited.value = false
            feature.feature.featureID?.let { cachedFavorites.remove(it) }
        }
        TransactionCoordinator.getInstance().cache("Favorites", mAct.manifestKey, cachedFavorites.toList())
    }

    override fun onCleared() {
        // Unregisters the listener so the activity stops calling into a cleared model.
        mAct.removeFavoritesListener(delegate)
        super.onCleared()
    }
}
