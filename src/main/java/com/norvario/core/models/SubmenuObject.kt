package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * Moshi model for a submenu screen; Serializable so it can travel in a Bundle or Intent. Fields
 * without a default are nullable and must be null-checked. Defaults apply when a key is missing,
 * and backgroundHex and bgHex are separate keys that are both kept.
 */
data class SubmenuObject(
    @Json(name = "backgroundHex") var backgroundHex: String = "#EEEEEE", // hex code for background color
    @Json(name = "backgroundImageAlpha") var backgroundImageAlpha: Double = 0.5, // range of 0 - 1.0 for opacity of background image
    @Json(name = "backgroundImageScaleType") val backgroundImageScaleType: String = "fill",
    @Json(name = "backgroundImageURL") var backgroundImageURL: String?,
    @Json(name = "bgHex") val bgHex: String?, // hex code for background color
    @Json(name = "buttonHex") val buttonHex: String?, // hex code for button color
    @Json(name = "circleHex") val circleHex: String = "#FF0000",
    @Json(name = "fillHex") val fillHex: String = "#FFFFFF",
    @Json(name = "imageAlpha") val imageAlpha: String = "1.0", // range of 0 - 1.0 for opacity of image
    @Json(name = "imageURL") val imageURL: String?, // URL for image
    @Json(name = "navBarRightButton") val navBarRightButton: String?,
    @Json(name = "scrollable") val scrollable: Boolean = true, // boolean on whether the submenu content are all on one scrolling page or not
    @Json(name = "sections") var sections: MutableList<SubmenuItem>?, // individual content
    @Json(name = "textHex") val textHex: String?
) : Serializable
