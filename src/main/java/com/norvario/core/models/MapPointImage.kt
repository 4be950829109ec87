package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * An image of a map pin in its two sizes (URLs).
 */
data class MapPointImage(
        @Json(name = "small")
        var small: String = "",
        @Json(name = "large")
        var large: String = ""
) : Serializable
