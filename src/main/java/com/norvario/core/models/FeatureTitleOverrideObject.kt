/*
 * Moshi-mapped title overrides for three features, with a translation map that nests further
 * override objects under string keys, so the structure is recursive.
 */
package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

data class FeatureTitleOverrideObject(
        @field:Json(name = "pushHistory") val pushHistory: String?,
        @field:Json(name = "settings") val settings: String?,
        @field:Json(name = "weather") val weather: String?,
        @field:Json(name = "translation") val translation: Map<String, FeatureTitleOverrideObject>?
): Serializable
