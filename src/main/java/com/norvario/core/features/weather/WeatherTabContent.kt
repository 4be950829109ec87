/*
 * Shared formatting and row layout for the weather tabs. Temperatures pick the Fahrenheit or
 * Celsius reading by unit, timestamps are rendered in the device's zone and locale, and WeatherRow
 * draws one line of a tab.
 */
package com.norvario.core.features.weather

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** A temperature in the chosen unit, e.g. "72°F", or "N/A°F" without a reading. */
internal fun formatTemperature(fahrenheit: Double?, celsius: Double?, units: TemperatureUnits): String =
    if (units == TemperatureUnits.FAHRENHEIT) "${fahrenheit.toIntStringNA()}°F"
    else "${celsius.toIntStringNA()}°C"

/** An epoch-seconds timestamp of the feeds in the device's time zone, or "" without one. */
internal fun formatTimestamp(seconds: Long?, pattern: String): String =
    seconds?.let {
        // A formatter is built from the pattern on each call. The value is in seconds, so "h a" on
        // a mid-afternoon reading gives "3 PM".
        DateTimeFormatter.ofPattern(pattern, Locale.getDefault())
            .format(Instant.ofEpochSecond(it).atZone(ZoneId.systemDefault()))
    } ?: ""

/** One row of a weather tab: a label, the conditions and a value on the right. */
@Composable
internal fun WeatherRow(label: String, conditions: String, value: String) {
    // The row spans the full width and centres its three texts vertically.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weights split the width 30/45/25 between label, conditions and value, so long text
        // wraps inside its own column instead of pushing the others aside.
        Text(label, modifier = Modifier.weight(0.3f), fontWeight = FontWeight.Bold, fontSize = 15.sp)
        Text(conditions, modifier = Modifier.weight(0.45f), fontSize = 15.sp)
        Text(value, modifier = Modifier.weight(0.25f), fontSize = 15.sp)
    }
    // A divider follows every row, including the last one.
    HorizontalDivider()
}
