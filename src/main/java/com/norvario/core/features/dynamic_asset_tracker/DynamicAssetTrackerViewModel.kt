/*
 * Downloads the tracker feed once, when the view model is created, and keeps the form state the
 * add screen edits. The feed URL is split into a base URL for the API and a final path segment for
 * the request. buildForm creates one answer holder per field before the feed is published.
 * startNewForm and startEditing reset and refill those same holders instead of replacing them, so
 * composables watching their response states update in place. The sub dropdown lists are shared
 * with DATDynamicDropdown and DATDynamicSubDropdown, which fill and read them.
 */
package com.norvario.core.features.dynamic_asset_tracker

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvario.core.R
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.error.OCVLog
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.DATCompletedForm
import com.norvario.core.models.DATDataItem
import com.norvario.core.models.DATSubDropdownOption
import com.norvario.core.models.DynamicAssetTrackerFeed
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The state of the dynamic asset tracker: the feed (downloaded from the fragment's "url"
 * argument), one [DATDataItem] per form field (in the order of the feed's custom fields), the
 * sub dropdown option lists (keyed by the sub dropdown's field ID) and the completed form being
 * edited, if any.
 */
class DynamicAssetTrackerViewModel(private val fragment: DynamicAssetTrackerFragment) : ViewModel() {

    /**
     * Starts as an empty feed; if the download fails, it stays that way.
     */
    private val _datFeed = MutableStateFlow(DynamicAssetTrackerFeed())
    val datFeed: StateFlow<DynamicAssetTrackerFeed> = _datFeed.asStateFlow()

    /** The answers of the add form, one per field of the feed's custom fields, in order. */
    var data: List<DATDataItem> = listOf()
        private set

    /** The options each sub dropdown offers now, by the sub dropdown's field ID. */
    val subDropdowns: MutableMap<String, SnapshotStateList<DATSubDropdownOption>> = mutableMapOf()

    /** The completed form the add screen is editing; null for a new form. */
    var editingItem: DATCompletedForm? = null

    init {
        // The fragment must carry a String "url" argument; without one this cast throws.
        val feedURL = fragment.arguments?.get("url") as String
        val apiKey = fragment.mAct.getString(R.string.aws_api_key)
        viewModelScope.launch {
            try {
                // For "x/y/z" the base is "x/y/" and the name is "z". A URL with no slash gives an
                // empty base and the whole string as the name.
                val api = APICoordinator.createAPI(feedURL.substring(0, feedURL.lastIndexOf('/') + 1))
                val response = api.getDynamicAssetTracker(feedURL.substring(feedURL.lastIndexOf('/') + 1), apiKey)
                val feed = response.data
                // The form state must exist before the feed is published, since the add screen
                // indexes data by field position.
                buildForm(feed)
                _datFeed.value = feed
            } catch (e: Exception) {
                // A failure is only logged, so data stays empty and the feed stays the default
                // one.
                OCVLog.d("DynamicAssetTracker", "Could not load the feed: ${e.message}")
            }
        }
    }

    private fun buildForm(feed: DynamicAssetTrackerFeed) {
        // Fields from every custom field section are flattened in order. A feed without form
        // fields gives an empty form.
        data = feed.formFields?.customFields?.flatMap { it.fields }?.map { DATDataItem(it) } ?: listOf()
        // Cleared first, so a rebuild leaves no lists from an earlier feed.
        subDropdowns.clear()
        feed.dropdowns?.values?.forEach { dropdown ->
            dropdown.subfieldID?.let { subDropdowns[it] = mutableStateListOf() }
        }
    }

    /**
     * Empties the form for a new entry. The add screen follows, so back presses are silenced
     * (the fragment's onBackPressed returns to the list instead).
     */
    fun startNewForm() {
        (fragment.mAct as ManifestActivity).silenceBack = true
        editingItem = null
        data.forEach {
            // The existing holders are cleared instead of replaced, so observers keep the same
            // state objects.
            it.response.value = ""
            it.errors.clear()
        }
        subDropdowns.values.forEach { it.clear() }
    }

    /**
     * Fills the form with [item] for editing. Dropdown answers are cached as option ids and are
     * turned back into titles; each sub dropdown gets the options of its parent's choice.
     */
    fun startEditing(item: DATCompletedForm) {
        // Reset first, so any field the item lacks stays empty and sub dropdown lists left over
        // from before are cleared.
        startNewForm()
        editingItem = item
        val feed = datFeed.value
        for (field in item.fields) {
            // A cached field whose ID is no longer in the form is skipped.
            val dataItem = data.find { it.formItem.fieldID == field.fieldID } ?: continue
            when (field.type) {
                100 -> {
                    val dropdown = feed.dropdowns?.get(field.fieldID)
                    val option = dropdown?.items?.find { it.id == field.response }
                    // The cached value is an option id. If id "7" belongs to an option titled
                    // "Truck", the field shows "Truck"; an id the feed no longer has is shown raw.
                    dataItem.response.value = option?.title ?: field.response
                    val sub = dropdown?.subfieldID?.let { subDropdowns[it] }
                    // The sub list is filled here, so the type 200 answer set later still has a
                    // matching option, and DATDynamicSubDropdown's check does not clear it.
                    if (option != null && sub != null) {
                        sub.clear()
                        sub.addAll(option.items)
                    }
                }
                200 -> {
                    // Searches every dropdown whose subfield is this field, flattens the sub
                    // options of all its options, and matches one by id.
                    val option = feed.dropdowns?.values?.find { it.subfieldID == field.fieldID }
                        ?.items?.flatMap { it.items }?.find { it.id == field.response }
                    dataItem.response.value = option?.title ?: field.response
                }
                else -> dataItem.response.value = field.response
            }
        }
    }
}
