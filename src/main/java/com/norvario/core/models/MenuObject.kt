/*
 * Describes a menu's look and content as read from JSON with Moshi. Colours are hex strings, and
 * the column count, row height and showSearch value are text. Items, feed and several form
 * identifiers are optional. Serializable lets the whole object go through Java serialization.
 */
package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * Four non-null fields have defaults that apply when the constructor leaves them out.
 * menuColumnAmount defaults to "3" but stays nullable, so a caller can still pass null.
 */
data class MenuObject(
    @Json(name = "backgroundHex")
    val backgroundHex: String = "#EEEEEE",
    @Json(name = "backgroundImageAlpha")
    val backgroundImageAlpha: String?,
    @Json(name = "backgroundImageLink")
    val backgroundImageLink: String?,
    @Json(name = "buttonHex")
    val buttonHex: String = "#FFFFFF",
    @Json(name = "digestSecondaryEID")
    val digestSecondaryEID: String?,
    @Json(name = "feed")
    val feed: String?,
    @Json(name = "fillHex")
    val fillHex: String?,
    @Json(name = "formAnalyticsID")
    val formAnalyticsID: String?,
    @Json(name = "formAutofillFieldID")
    val formAutofillFieldID: String?,
    @Json(name = "formDetailID")
    val formDetailID: String?,
    @Json(name = "items")
    val items: List<String>?,
    @Json(name = "menuColumnAmount")
    val menuColumnAmount: String? = "3",
    @Json(name = "rowHeight")
    val rowHeight: String?,
    @Json(name = "separatorHex")
    val separatorHex: String?,
    @Json(name = "showSearch")
    val showSearch: String = "no",
    @Json(name = "textHex")
    val textHex: String = "#000000",
    @Json(name = "title")
    val title: String?,
    @Json(name = "type")
    val type: String?
): Serializable
