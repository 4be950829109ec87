package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * A text row of the main screen (manifest "label"/"label1").
 * (No file of the tree reads these fields yet.)
 */
data class LabelObject(
    @field:Json(name = "alignment") val alignment: String?,
    @field:Json(name = "bgHex") val bgHex: String?,
    @field:Json(name = "text") val text: String?,
    @field:Json(name = "textHex") val textHex: String?
) : Serializable
