package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * A received push as handed to ManifestActivity in the "message" extra: its push ID and, when the
 * push should open a feature, that feature.
 */
data class MessageModel(
    @field:Json(name = "pushID") val pushID: String?,
    @field:Json(name = "manifestOpen") val manifestOpen: ManifestOpen?
) : Serializable

/**
 * The feature a push opens; a push with an empty title opens push history instead.
 */
data class ManifestOpen(
    @field:Json(name = "analyticsName") val analyticsName: String?,
    @field:Json(name = "image") val image: String?,
    @field:Json(name = "submenuID") val submenuID: String?,
    @field:Json(name = "subtypes") val subtypes: List<String?>?,
    @field:Json(name = "title") val title: String = "",
    @field:Json(name = "type") val type: String?,
    @field:Json(name = "url") val url: String?
) : Serializable
