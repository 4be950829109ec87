package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * Preparedness tabs: the blog feed URLs for before, during and after an emergency.
 */
data class PreparednessFeed(
    @field:Json(name = "before") val before: String?,
    @field:Json(name = "during") val during: String?,
    @field:Json(name = "after") val after: String?
) : Serializable
