package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * The Narcan help screens: their background and text colours and the manifest feature key of the
 * report form.
 */
data class NarcanFeed(
    @field:Json(name = "backgroundHex") val backgroundHex: String?,
    @field:Json(name = "formID") val formID: String?,
    @field:Json(name = "textHex") val textHex: String?
) : Serializable
