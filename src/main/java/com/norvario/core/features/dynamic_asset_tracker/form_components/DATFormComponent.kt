/*
 * Renders one row of a dynamic form: a title label, then an input chosen by the item's numeric
 * type code. Every input receives the same errors list and writes into the one response state
 * passed in. Types 100 and 200 also take an option list from subDropdowns. A type code not handled
 * below, such as 5, shows only the label.
 */
package com.norvario.core.features.dynamic_asset_tracker.form_components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.norvario.core.models.DATError
import com.norvario.core.models.DATSubDropdownOption
import com.norvario.core.models.DynamicAssetTrackerFeed
import com.norvario.core.models.static_form.FormItem

// Dynamic form components.

@Composable
fun DATFormComponent(
    feed: DynamicAssetTrackerFeed,
    subDropdowns: MutableMap<String, SnapshotStateList<DATSubDropdownOption>>,
    formItem: FormItem,
    errors: List<DATError>,
    response: MutableState<String>
) {
    // The label gets an asterisk only when optional is 0, so a title "Name" shows "Name:*"; any
    // other value shows "Name:".
    Row(
        modifier = Modifier.padding(start = 10.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Form Item Title label.
        Text (
            text = if (formItem.optional == 0)
                "${formItem.title}:*"
            else
                "${formItem.title}:"
        )
        // Form type selection.
        when (formItem.type) {
            // Text field
            0 -> {
                // Types 0 to 3, 7, 8 and 9 receive only errors and response, so these inputs get
                // nothing about the item besides its type.
                DATTextFieldFormItem(
                    errors = errors,
                    response = response
                )
            }
            // Text area
            1 -> {
                DATTextAreaFormItem(
                    errors = errors,
                    response = response
                )
            }
            // Time
            2 -> {
                DATTimePickerFormItem(
                    errors = errors,
                    response = response
                )
            }
            // Date
            3 -> {
                DATDateFormItem(
                    errors = errors,
                    response = response
                )
            }
            // Dropdown
            4 -> {
                // Dropdown, radio and slider inputs also receive formItem, unlike the plain text,
                // time and date inputs.
                DATDropdownFormItem(
                    formItem = formItem,
                    errors = errors,
                    response = response
                )
            }
            // Dynamic dropdown, linked to its sub dropdown
            100 -> {
                // Each !! throws if its value is missing. The feed's dropdowns must hold an entry
                // for this fieldID, that entry must have a subfieldID, and subDropdowns must hold
                // a list under that subfieldID. The list is found by that key, which is the same
                // key a type 200 item with that fieldID reads, so both components get the same
                // SnapshotStateList.
                DATDynamicDropdown(
                    feed = feed,
                    subDropdown = subDropdowns[
                        feed.dropdowns!![formItem.fieldID]!!.subfieldID!!
                    ]!!,
                    formItem = formItem,
                    errors = errors,
                    response = response
                )
            }
            // Dynamic sub dropdown
            200 -> {
                // subDropdowns must already hold a list keyed by this item's fieldID, or this
                // lookup throws.
                DATDynamicSubDropdown(
                    subDropdown = subDropdowns[formItem.fieldID]!!,
                    formItem = formItem,
                    errors = errors,
                    response = response
                )
            }
            // Radio buttons
            6 -> {
                DATRadioButtonsFormItem(
                    formItem = formItem,
                    errors = errors,
                    response = response
                )
            }
            // Date and time
            7 -> {
                DATDateTimeFormItem(
                    errors = errors,
                    response = response
                )
            }
            // Boolean
            8 -> {
                DATBoolFormItem(
                    errors = errors,
                    response = response
                )
            }
            // GPS coordinates
            9 -> {
                DATGPSFormItem(
                    errors = errors,
                    response = response
                )
            }
            // Slider
            10 -> {
                // The slider is the last case; no else branch exists, so unmatched codes render
                // nothing after the title.
                DATSliderFormItem(
                    formItem = formItem,
                    errors = errors,
                    response = response
                )
            }
        }
    }
}
