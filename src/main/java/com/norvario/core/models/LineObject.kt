package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * A separator line of the main screen (manifest "line".."line4"): its colour and height in dp.
 * (No file of the tree reads these fields yet.)
 */
data class LineObject(
    @field:Json(name = "hex") val hex: String?,
    @field:Json(name = "height") val height: Int?
) : Serializable
