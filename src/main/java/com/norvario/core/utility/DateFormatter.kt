package com.norvario.core.utility

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Dates as shown to the user. */
object DateFormatter {
    /** A date given in epoch seconds as "MM/dd/yyyy" in the device's time zone. */
    @JvmStatic
    fun getSimpleNumericalDate(epochSeconds: Int): String =
        SimpleDateFormat("MM/dd/yyyy", Locale.US).format(Date(epochSeconds.toLong() * 1000))
}
