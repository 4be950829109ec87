/*
 * Splits one stored date-time response into a date picker and a time picker stacked in a column,
 * then joins edits back. Both halves are parsed once into remembered state that the pickers'
 * callbacks update. An effect keyed on both halves fills a missing one and writes the joined text
 * to the holder.
 */
package com.norvario.core.models.static_form.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.norvario.core.components.BasicSpacer
import com.norvario.core.models.static_form.FormItemHolder

import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun RowScope.StaticFormDateTimePicker(
    formItemHolder: FormItemHolder,
    modifier: Modifier = Modifier
) {
    // Seeded only on first composition; later outside changes to the response are not re-read
    // here.
    val date = remember { mutableStateOf(getDateStringFromDateTime(formItemHolder.response)) }
    val time = remember { mutableStateOf(getTimeStringFromDateTime(formItemHolder.response)) }

    // Nothing is written while both halves are empty; filling a blank half changes a key, so the
    // effect runs again with both set.
    LaunchedEffect(date.value, time.value) {
        if (date.value.isEmpty() && time.value.isEmpty()) return@LaunchedEffect
        if (date.value.isEmpty()) date.value = convertEpochToString(null)
        if (time.value.isEmpty()) time.value = getCurrentTimeString()
        // A single space joins the halves, matching the gap between date and time in the parse
        // pattern below.
        formItemHolder.setResponse(date.value + " " + time.value)
    }

    Column(
        modifier = modifier
            .weight(0.65f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        DatePickerComponent(
            response = date.value,
            updateResponse = { date.value = it },
            modifier = Modifier.fillMaxWidth(),
        )

        BasicSpacer(size = 4)

        TimePickerComponent(
            response = time.value,
            updateResponse = { time.value = it },
            modifier = Modifier.fillMaxWidth()
        )
    }
}

fun getDateStringFromDateTime(dateTime: String): String {
    // Empty input yields empty; any other text must match the pattern exactly, or parse throws
    // DateTimeParseException.
    if (dateTime.isEmpty()) return ""
    return LocalDateTime
        .parse(
            dateTime,
            DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm a", Locale.US)
        )
        .format(
            DateTimeFormatter.ofPattern("MM/dd/yyyy")
        )
}

fun getTimeStringFromDateTime(dateTime: String): String {
    if (dateTime.isEmpty()) return ""
    return LocalDateTime
        .parse(
            dateTime,
            DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm a", Locale.US)
        )
        .format(
            DateTimeFormatter.ofPattern("hh:mm a", Locale.US)
        )
}

/**
 * Gets a string representing the current time in the format (02:05 PM) for example
 */
fun getCurrentTimeString(): String {
    val time = LocalTime.now()
    return StringBuilder().apply {
        append(
            String.format(
                Locale.getDefault(),
                "%02d",
                if (time.hour % 12 == 0) 12 else time.hour % 12
            ))
        append(":")
        append(String.format(Locale.getDefault(), "%02d", time.minute))
        // Hours 12 to 23 are PM, so noon prints 12:00 PM.
        if (time.hour > 11) append(" PM")
        else append(" AM")
    }.toString()
}
