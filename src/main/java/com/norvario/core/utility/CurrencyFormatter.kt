/*
 * Fixed to Locale.US, so the dollar sign and comma grouping ignore the device locale.
 */
package com.norvario.core.utility

import java.text.NumberFormat
import java.util.Locale

/** Money amounts as shown to the user, e.g. 1234.5 → "$1,234.50". */
object CurrencyFormatter {
    @JvmStatic
    fun getCurrency(amount: Double): String = NumberFormat.getCurrencyInstance(Locale.US).format(amount)
}
