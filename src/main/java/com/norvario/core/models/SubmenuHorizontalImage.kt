/*
 * One horizontal submenu image read from JSON via Moshi; imageURL, featureID and accessibilityText
 * are non-null Strings with no defaults.
 */
package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

data class SubmenuHorizontalImage(
    @Json(name = "imageURL")
    val imageURL : String,

    @Json(name = "featureID")
    val featureID : String,

    @Json(name = "accessibilityText")
    val accessibilityText : String,
) : Serializable
