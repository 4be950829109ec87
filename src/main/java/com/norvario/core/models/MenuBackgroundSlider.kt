/*
 * Holds the settings for a background image slideshow, read from JSON with Moshi; alpha, delay and
 * scale type are kept as strings.
 */
package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

data class MenuBackgroundSlider(
    @Json(name = "alpha")
    val alpha: String = "1.0",
    @Json(name = "delay")
    val delay: String = "5",
    @Json(name = "scaleType")
    val scaleType: String = "fit",
    @Json(name = "images")
    val images: List<String>
): Serializable
