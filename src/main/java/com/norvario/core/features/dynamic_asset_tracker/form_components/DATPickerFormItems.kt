/*
 * Compose inputs for the asset tracker's form fields. Each one writes its answer as a String into
 * the MutableState it is given. A non-empty errors list adds a red border to the field. The
 * dynamic dropdown and its sub dropdown are linked through a shared SnapshotStateList: choosing a
 * parent option fills the list, and the sub dropdown shows it and drops an answer the list no
 * longer has. Together with startEditing in the view model, this keeps a sub answer only while its
 * parent's choice offers it.
 */
package com.norvario.core.features.dynamic_asset_tracker.form_components

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvario.core.models.DATError
import com.norvario.core.models.DATSubDropdownOption
import com.norvario.core.models.DynamicAssetTrackerFeed
import com.norvario.core.models.static_form.FormItem
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** The red outline every DAT field shows while it has validation errors. */
private fun Modifier.datErrorBorder(errors: List<DATError>): Modifier =
    this.then(if (errors.isNotEmpty()) Modifier.border(0.5.dp, Color.Red) else Modifier)

/** A tappable card showing the current answer; the field components below open their pickers from it. */
@Composable
private fun DATPickerCard(errors: List<DATError>, text: String, onClick: () -> Unit) {
    Card(
        modifier = Modifier
            .height(50.dp)
            .fillMaxWidth(1.0f)
            .padding(horizontal = 10.dp)
            .clickable { onClick() }
            .datErrorBorder(errors)
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(text = text, fontSize = 15.sp, textAlign = TextAlign.Center)
        }
    }
}

/** A date, picked in a date dialog and written to [response] as MM/dd/yyyy. */
@Composable
fun DATDateFormItem(errors: List<DATError>, response: MutableState<String>) {
    val context = LocalContext.current
    DATPickerCard(errors, response.value) {
        // The calendar starts at the current moment, so the dialog opens on today.
        val calendar = Calendar.getInstance()
        DatePickerDialog(context, { _, year, month, day ->
            calendar.set(year, month, day)
            // Locale.US keeps the digits ASCII whatever the device's language.
            response.value = SimpleDateFormat("MM/dd/yyyy", Locale.US).format(calendar.time)
        }, calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DAY_OF_MONTH]).show()
    }
}

/** A date and a time, picked one after the other and written to [response] as MM/dd/yyyy hh:mm am/pm. */
@Composable
fun DATDateTimeFormItem(errors: List<DATError>, response: MutableState<String>) {
    val context = LocalContext.current
    DATPickerCard(errors, response.value) {
        val calendar = Calendar.getInstance()
        DatePickerDialog(context, { _, year, month, day ->
            calendar.set(year, month, day)
            // The time dialog opens only after a date is picked, so cancelling either dialog
            // leaves the answer unchanged.
            TimePickerDialog(context, { _, hour, minute ->
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                // Lowercasing turns the marker into "am" or "pm"; 14:05 is written as "02:05 pm"
                // after the date.
                response.value = SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US).format(calendar.time).lowercase(Locale.US)
            }, calendar[Calendar.HOUR_OF_DAY], calendar[Calendar.MINUTE], false).show()
        }, calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DAY_OF_MONTH]).show()
    }
}

/** A yes/no switch; [response] holds "Yes" or "No" once it has been touched. */
@Composable
fun DATBoolFormItem(errors: List<DATError>, response: MutableState<String>) {
    Box(modifier = Modifier.padding(horizontal = 10.dp).datErrorBorder(errors)) {
        Switch(
            checked = response.value == "Yes",
            onCheckedChange = { checked -> response.value = if (checked) "Yes" else "No" }
        )
    }
}

/**
 * The device's position: a tap writes the last known location ("latitude, longitude") into
 * [response]. Needs the location permission; without it or without a fix, nothing is written.
 */
@SuppressLint("MissingPermission")
@Composable
fun DATGPSFormItem(errors: List<DATError>, response: MutableState<String>) {
    val context = LocalContext.current
    // A placeholder prompt is shown until a location has been written.
    DATPickerCard(errors, if (response.value.isEmpty()) "Tap to add current location" else response.value) {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val location: Location? = try {
            // Only enabled providers are asked; of their last fixes, the most recent one by time
            // wins.
            manager.getProviders(true)
                .mapNotNull { manager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        }
        if (location != null) {
            // Six decimal places, for example latitude 1.5 and longitude -2.25 give "1.500000,
            // -2.250000".
            response.value = String.format(Locale.US, "%.6f, %.6f", location.latitude, location.longitude)
        }
    }
}

/**
 * The dynamic dropdown (type 100): its options come from feed.dropdowns[fieldID]. Choosing one
 * writes its title to [response] and fills [subDropdown] (the state list its sub dropdown shows)
 * with that option's sub options.
 */
@Composable
fun DATDynamicDropdown(
    feed: DynamicAssetTrackerFeed,
    subDropdown: SnapshotStateList<DATSubDropdownOption>,
    formItem: FormItem,
    errors: List<DATError>,
    response: MutableState<String>
) {
    // remember keeps the menu's open state across recompositions.
    val expanded = remember { mutableStateOf(false) }
    // A feed without a dropdown for this field shows an empty menu.
    val options = feed.dropdowns?.get(formItem.fieldID)?.items ?: listOf()
    Card(
        modifier = Modifier
            .height(50.dp)
            .fillMaxWidth()
            .padding(horizontal = 10.dp)
            .clickable { expanded.value = true }
            .datErrorBorder(errors)
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(response.value)
            DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
                for (option in options) {
                    DropdownMenuItem(text = { Text(option.title) }, onClick = {
                        if (response.value != option.title) {
                            response.value = option.title
                            subDropdown.clear()
                            subDropdown.addAll(option.items)
                        }
                        expanded.value = false
                    })
                }
            }
        }
    }
}

/**
 * The sub dropdown (type 200): its options are those of the option chosen in its parent
 * dropdown ([subDropdown]); choosing one writes its title to [response].
 */
@Composable
fun DATDynamicSubDropdown(
    subDropdown: SnapshotStateList<DATSubDropdownOption>,
    formItem: FormItem,
    errors: List<DATError>,
    response: MutableState<String>
) {
    val expanded = remember { mutableStateOf(false) }
    // An answer that the parent's current options no longer offer is cleared.
    if (response.value.isNotEmpty() && subDropdown.none { it.title == response.value }) {
        response.value = ""
    }
    Card(
        modifier = Modifier
            .height(50.dp)
            .fillMaxWidth()
            .padding(horizontal = 10.dp)
            .clickable { expanded.value = true }
            .datErrorBorder(errors)
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The prompt appears only while there are no options and no answer, because an answer
            // is shown even when the list is empty.
            Text(if (subDropdown.isEmpty() && response.value.isEmpty()) "Choose ${formItem.title} after the previous field" else response.value)
            DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
                for (option in subDropdown) {
                    DropdownMenuItem(text = { Text(option.title) }, onClick = {
                        response.value = option.title
                        expanded.value = false
                    })
                }
            }
        }
    }
}
