/*
 * Shows a saved time response on a rounded button and lets the user change it through a Material 3
 * time picker dialog. The response is a string like "07:40 PM". The two parse helpers turn it into
 * a 24-hour hour and a minute to start the picker. When OK is pressed, convertToString turns the
 * picker state back into that string. An empty response starts the picker at the current clock
 * time, and Cancel or dismissing leaves the response unchanged.
 */
package com.norvario.core.models.static_form.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.material3.rememberTimePickerState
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
import java.time.LocalTime
import java.util.Locale

@Composable
fun TimePickerComponent(
    response: String,
    updateResponse: (String) -> Unit,
    modifier: Modifier = Modifier,
) {

    // Remembered across recompositions: tapping the box sets it, and OK, Cancel or an outside
    // dismiss clears it.
    var showPickerDialog by remember{ mutableStateOf(false) }

    Box(
        modifier = modifier
            .height(48.dp)
            .background(
                color = MaterialTheme.colorScheme.primary,
                shape = RoundedCornerShape(14.dp)
            )
            .clickable {
                showPickerDialog = true
            },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = response.ifEmpty { "Select Time" },
            fontSize = 18.sp,
            color = MaterialTheme.colorScheme.onPrimary,
            textAlign = TextAlign.Center
        )
    }

    // The picker shows a 12-hour dial, but the state's hour is still kept as 0–23, which is what
    // the parse helpers return.
    val currentTimePickerState = rememberTimePickerState(
        initialHour = getHourFromResponse(response),
        initialMinute = getMinuteFromResponse(response),
        is24Hour = false
    )

    if (showPickerDialog) {
        AlertDialog(
            onDismissRequest = {
                showPickerDialog = false
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        updateResponse(currentTimePickerState.convertToString())
                        showPickerDialog = false
                    }
                ) {
                    Text(text = "OK")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showPickerDialog = false
                    }
                ) {
                    Text(text = "Cancel")
                }
            },
            text = {
                TimePicker(
                    state = currentTimePickerState
                )
            }
        )
    }
}

fun TimePickerState.convertToString(): String {
    val sb = StringBuilder()
     // Modulo 12 maps hours 0–23 to 0–11, and 0 is shown as 12. So hour 0 gives "12", hour 13
     // gives "01", and minute 5 gives "05".
     sb.append(String.format(Locale.getDefault(), "%02d", (this.hour % 12).takeIf { it != 0 } ?: 12))
		.append(":")
		.append(String.format(Locale.getDefault(), "%02d", this.minute))

    // Hours 12–23 are PM, so hour 12 with minute 30 becomes "12:30 PM".
    if (this.hour > 11) {
        sb.append(" PM")
    } else {
        sb.append(" AM")
    }
    return sb.toString()
}

// Responses are formatted as "hh:mm AM" or "hh:mm PM".
fun getHourFromResponse(formResponse: String): Int {
    // With no saved response, the picker opens at the current local hour.
    if (formResponse.isEmpty()) {
        return LocalTime.now().hour
    }

    // Reads fixed positions: the hour from characters 0–1 and AM/PM from 6–7. A stored 12 becomes
    // 0, so "12:15 AM" gives 0, "12:15 PM" gives 12, and "07:40 PM" gives 19.
    val hour = formResponse.substring(startIndex = 0, endIndex = 2).toInt().takeIf { it != 12 } ?: 0
    val amOrPm = formResponse.substring(startIndex = 6, endIndex = 8)

    return if (amOrPm == "PM") {
        hour + 12
    } else {
        hour
    }
}

fun getMinuteFromResponse(formResponse: String): Int {
    if (formResponse.isEmpty()) {
        return LocalTime.now().minute
    }

    // The minutes are characters 3–4, so "07:40 PM" gives 40.
    return formResponse.substring(startIndex = 3, endIndex = 5).toInt()
}
