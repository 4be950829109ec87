package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * Analytics IDs that replace the built-in ones ("pushHistory", "weather") for screens that are not
 * manifest features.
 */
data class AnalyticsOverrideObject(
    @field:Json(name = "pushHistory") val pushHistory: String?,
    @field:Json(name = "weather") val weather: String?
) : Serializable
