/*
 * Renders a tappable date field for a form whose answer is kept as an MM/dd/yyyy string, and opens
 * a Material 3 date dialog when it is tapped. The current string is parsed into UTC-midnight epoch
 * millis to seed the picker. On OK, the picker's selected millis are formatted back into the same
 * string and passed to updateResponse. Dismissing or cancelling leaves the response unchanged.
 */
package com.norvario.core.models.static_form.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale

@Composable
fun DatePickerComponent(
    response: String,
    updateResponse: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Visibility survives recomposition: the tap sets it, and each of the three dialog exits
    // clears it.
    var showPickerDialog by remember { mutableStateOf(false) }

    Box(
        modifier = modifier
            .height(48.dp)
            .background(
                MaterialTheme.colorScheme.primary,
                RoundedCornerShape(14.dp)
            )
            .clickable {
                showPickerDialog = true
            },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = if (response.isEmpty()) "Select Date" else response,
            fontSize = 18.sp,
            color = MaterialTheme.colorScheme.onPrimary,
            textAlign = TextAlign.Center
        )
    }

    // The initial selection is used only when the state is first remembered, so later changes to
    // response do not move the picker's selection.
    val datePickerState = rememberDatePickerState(initialSelectedDateMillis = getDateFromResponse(response))

    if (showPickerDialog) {
        DatePickerDialog(
            onDismissRequest = {
                showPickerDialog = false
            },
            confirmButton = {
                TextButton(onClick = {
                    updateResponse(convertEpochToString(datePickerState.selectedDateMillis))
                    showPickerDialog = false
                }) {
                    Text("OK")
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    showPickerDialog = false
                }) {
                    Text("Cancel")
                }
            }
        ) {
            DatePicker(
                state = datePickerState
            )
        }
    }

}

fun convertEpochToString(epochMillis: Long?): String {
    // UTC matches the picker's millis, so 1704067200000 gives 01/01/2024. A null selection falls
    // back to today's date in the system zone.
    val date = if (epochMillis == null)
        LocalDate.now() else
        Instant.ofEpochMilli(epochMillis).atZone(ZoneOffset.UTC).toLocalDate()

    val month = String.format(Locale.getDefault(), "%02d", date.monthValue)
    val day = String.format(Locale.getDefault(),"%02d", date.dayOfMonth)
    val year = String.format(Locale.getDefault(),"%04d", date.year)

    return "$month/$day/$year"
}

// Response is expected in MM/dd/yyyy form
fun getDateFromResponse(formResponse: String): Long {
    // An empty answer seeds the picker with the current instant, not a midnight value.
    if (formResponse.isEmpty())
        return Instant.now().toEpochMilli()
    // The offsets are fixed, so "03/07/2024" gives month 3, day 7 and year 2024. Shorter or
    // non-digit input throws, and an impossible date makes LocalDate.of throw.
    val year = formResponse.substring(6, 10).toInt()
    val month = formResponse.substring(0,2).toInt()
    val day = formResponse.substring(3,5).toInt()

    val date = LocalDate.of(year, month, day)
    return date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
}
