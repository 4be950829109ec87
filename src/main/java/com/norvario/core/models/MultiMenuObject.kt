package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * Several menus shown one after another on the main screen, each a [MenuObject].
 * (No file of the tree reads these fields yet.)
 */
data class MultiMenuObject(
    @field:Json(name = "menus") val menus: List<MenuObject>?
) : Serializable
