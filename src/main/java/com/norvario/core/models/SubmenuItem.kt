/*
 * Describes one submenu entry as an immutable value. Each property is mapped by a Moshi Json
 * annotation to the JSON key of the same name. Colours are carried as hex strings, layout as
 * numbers, and nested ticker, widget, image and foobar data as their own model types.
 */
package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * Only the eight parameters with defaults, such as alignment "center" and columns 3, may be left
 * out of a Kotlin constructor call. Nullable ones without defaults must still be passed, even as
 * null. Java serialization of an instance fails with NotSerializableException if any non-null
 * nested object or list it holds is not itself Serializable.
 */
data class SubmenuItem(
    @field:Json(name = "alignment") val alignment: String = "center",
    @field:Json(name = "alpha") val alpha: Double = 0.5,
    @field:Json(name = "autoplay") val autoplay: Boolean = false,
    @field:Json(name = "backgroundImageURL") val backgroundImageURL: String?,
    @field:Json(name = "buttonHex") val buttonHex: String?,
    @field:Json(name = "circleHex") val circleHex: String?,
    @field:Json(name = "columns") val columns: Int = 3,
    @field:Json(name = "fillHex") val fillHex: String?,
    @field:Json(name = "foobar") val foobar: FoobarObject?,
    @field:Json(name = "height") val height: Int = 100,
    @field:Json(name = "horizontalImageItems") val horizontalImageItems: List<SubmenuHorizontalImage>?,
    @field:Json(name = "iconSize") val iconSize: Int = 48,
    @field:Json(name = "items") val items: List<String>?,
    @field:Json(name = "leftColumn") val leftColumn: String?,
    @field:Json(name = "rightColumn") val rightColumn: String?,
    @field:Json(name = "margin") val margin: Double?,
    @field:Json(name = "ratio") val ratio: Double?,
    @field:Json(name = "scaleType") val scaleType: String = "fill",
    @field:Json(name = "scrollable") val scrollable: Boolean = false,
    @field:Json(name = "subtitle") val subtitle: String?,
    @field:Json(name = "subtype") val subtype: String?,
    @field:Json(name = "text") val text: String?,
    @field:Json(name = "textHex") val textHex: String?,
    @field:Json(name = "ticker") val ticker: Ticker?,
    @field:Json(name = "tickerActiveHex") val tickerActiveHex: String?,
    @field:Json(name = "tickerActiveTextHex") val tickerActiveTextHex: String?,
    @field:Json(name = "tickerDefaultHex") val tickerDefaultHex: String?,
    @field:Json(name = "tickerDefaultText") val tickerDefaultText: String?,
    @field:Json(name = "tickerDefaultTextHex") val tickerDefaultTextHex: String?,
    @field:Json(name = "title") val title: String?,
    @field:Json(name = "type") val type: String,
    @field:Json(name = "url") val url: String?,
    @field:Json(name = "widget") val widget: Widget?
) : Serializable
