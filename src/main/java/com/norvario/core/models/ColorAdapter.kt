/*
 * Converts colours in both directions for Moshi. Reading parses the hex string with
 * Color.parseColor, and writing formats the int as eight hex digits.
 */
package com.norvario.core.models

import android.graphics.Color
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonQualifier
import com.squareup.moshi.ToJson

/**
 * Marks an Int field that the feed sends as a hex colour string ("#RRGGBB" or "#AARRGGBB").
 */
@Retention(AnnotationRetention.RUNTIME)
@JsonQualifier
annotation class HexColor

/**
 * Moshi adapter between hex colour strings and colour ints, for fields marked [HexColor].
 */
class ColorAdapter {
    @ToJson
    fun toJson(@HexColor color: Int): String = String.format("#%08X", color)

    @FromJson
    @HexColor
    fun fromJson(hex: String): Int = Color.parseColor(hex)
}
