package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * Buttons of the main nav bar beyond the single left button of the flat manifest fields: feature
 * keys shown on the left and on the right of the title.
 * (No file of the tree reads these fields yet; the names follow the manifest's navBar* keys.)
 */
data class NavBar(
    @field:Json(name = "leftButtonKeys") val leftButtonKeys: List<String>?,
    @field:Json(name = "rightButtonKeys") val rightButtonKeys: List<String>?
) : Serializable
