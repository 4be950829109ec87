package com.norvario.core.utility

import android.graphics.Color

/**
 * The colour int of a hex colour string ("#RRGGBB", "#AARRGGBB"); the leading "#" may be left
 * out, as the manifest sometimes writes it.
 */
fun getColor(hex: String): Int = Color.parseColor(if (hex.startsWith("#")) hex else "#$hex")

/**
 * The first colour of [hexes] that is set (not null or blank), in priority order; black when
 * none is.
 */
fun getColorByPriorityList(hexes: List<String?>): String =
    hexes.firstOrNull { !it.isNullOrBlank() } ?: "#000000"
