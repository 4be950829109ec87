/*
 * Keeps the locally logged events for one event form URL, each event a map of form fields to
 * answers. The list is loaded from TransactionCoordinator under "LocalEventLogEvent" and that URL
 * when the view model is built. Every save or delete goes through updateEventCache, which rewrites
 * the stored copy and republishes cachedEvents. Saving also sets lastEventSaved and builds a QR
 * bitmap that merges the cached profile with the event. exportCSV turns the in-memory list into
 * title-keyed rows.
 */
package com.norvario.core.features.local_event_log

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.error.OCVLog
import com.norvario.core.models.static_form.FormFeed
import com.norvario.core.models.static_form.FormItem
import com.norvario.core.models.static_form.FormItemHolder
import com.norvario.core.utility.csvManager.CSVFormManager
import com.norvario.core.utility.qrManager.QRFormManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LocalEventLogEventViewModel(val url: String) : ViewModel() {

    //each time user saves a local event, this value should be updated to display lastEventSaved
    var lastEventSaved = mutableStateOf(mapOf<FormItem, String>())

    /**
     * QR code of the most recently saved event; it stays null until cacheEvent or saveEvent runs.
     */
    var recordTabQRCode: Bitmap? = null

    private val _cachedEvents = MutableStateFlow<List<Map<FormItem, String>>>(emptyList())
    val cachedEvents: StateFlow<List<Map<FormItem, String>>>
        get() = _cachedEvents.asStateFlow()

    init {
        _cachedEvents.value = TransactionCoordinator.getInstance()
            .load<List<Map<FormItem, String>>>("LocalEventLogEvent", url) ?: emptyList()
    }

    fun cacheEvent(formFieldHolders: List<FormItemHolder>) {
        // If two holders share a FormItem, the later response wins.
        val formFieldMap = formFieldHolders.associate { it.formItem to it.response }
        lastEventSaved.value = formFieldMap
        recordTabQRCode = getQRBitmap(formFieldMap)
        // New events go to index 0, so the list runs newest first.
        updateEventCache { list -> list.add(0, formFieldMap) }
    }

    /**
     * Saves the answers of the event form [feed] (answers by field ID, as the form submits them)
     * as one event, in the form's field order, like [cacheEvent].
     */
    fun saveEvent(feed: FormFeed, formData: Map<String, String>) {
        val formFieldMap = LinkedHashMap<FormItem, String>()
        feed.sections?.flatMap { it.fields }?.forEach { item ->
            formFieldMap[item] = formData[item.fieldID] ?: ""
        }
        lastEventSaved.value = formFieldMap
        recordTabQRCode = getQRBitmap(formFieldMap)
        updateEventCache { list -> list.add(0, formFieldMap) }
    }

    fun deleteEvent(event: Map<FormItem, String>) {
        // Removes only the first map equal to event; with no match the list is still written back
        // unchanged.
        updateEventCache { list -> list.remove(event) }
    }

    fun getQRBitmap(event: Map<FormItem, String>): Bitmap {
        val titleMap: MutableMap<String, String> = LinkedHashMap()

        titleMap += event.entries.associate { it.key.title to it.value }

        // Read current profile and combine with event data
        val coordinator = TransactionCoordinator.getInstance()
        // A profile must already be cached under "LocalEventLog"/"Profile"; without one the !!
        // throws.
        val profileMap = coordinator
            .load<Map<FormItem, String>>("LocalEventLog", "Profile")!!
            .toList()
            .associate { it.first.title to it.second }
        // Event answers override profile answers with the same title: profile {Name=A} and event
        // {Name=B, Time=9} give {Name=B, Time=9}.
        val masterMap: Map<String, String> = profileMap + titleMap
        return QRFormManager.getQRBitmapFromFormMap(masterMap)!!
    }

    fun exportCSV(context: Context, featureName: String) {
        val pairsList: MutableList<Map<String, String>> = ArrayList()

        // Exports the current flow value, not a fresh load from the coordinator.
        for (event in _cachedEvents.value) {
            val titleMap: MutableMap<String, String> = LinkedHashMap()
            for (entry in event.entries) {
                titleMap[entry.key.title] = entry.value
            }

            pairsList.add(titleMap)
        }

        CSVFormManager.exportCSVFromPairs(pairsList, context, featureName)
    }

    private fun updateEventCache(operation: (MutableList<Map<FormItem, String>>) -> Unit) {
        val coordinator = TransactionCoordinator.getInstance()
        // Starts from the stored list rather than _cachedEvents, so the operation applies to what
        // is persisted.
        val currentCache = coordinator
            .load<List<Map<FormItem, String>>>("LocalEventLogEvent", url) ?: emptyList()
        val updatedList = currentCache.toMutableList()
        operation(updatedList)

        // The read-only copy goes to the flow first, then the same list is written back under the
        // same key.
        val newList = updatedList.toList()
        _cachedEvents.value = newList
        coordinator
            .cache("LocalEventLogEvent", url, newList)
    }
}
