package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * A submenu served as its own feed: the submenu and the features it lists.
 * (The tree holds no reader of these fields yet.)
 */
data class SubmenuTemplate(
    @field:Json(name = "features") val features: Map<String, FeatureObject>?,
    @field:Json(name = "submenu") val submenu: SubmenuObject?
) : Serializable
