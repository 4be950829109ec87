/*
 * Formats numbers for display: a 0..1 fraction as a rounded percent, and milliseconds as a clock
 * time.
 */
package com.norvario.core.utility

import java.util.Locale
import kotlin.math.roundToInt

/** A 0..1 fraction as a whole percent, e.g. 0.333f → "33%". */
fun floatToPercentString(fraction: Float): String = "${(fraction * 100).roundToInt()}%"

/**
 * A duration in milliseconds as a clock time: "m:ss", or "h:mm:ss" from one hour on
 * (e.g. 75000 → "1:15").
 */
fun milliToHumanReadableTime(millis: Int): String {
    // Negative input counts as zero and leftover milliseconds are dropped: 3723999 gives 3723
    // seconds, which is 1 hour, 2 minutes and 3 seconds, so "1:02:03".
    val totalSeconds = millis.coerceAtLeast(0) / 1000
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    return if (hours > 0)
        String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
    else
        String.format(Locale.US, "%d:%02d", minutes, seconds)
}
