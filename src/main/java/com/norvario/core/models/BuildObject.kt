package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * Feature keys of the main screen: zero is the section-0 hot-button row, one is the main menu.
 */
data class BuildObject(
    @field:Json(name = "zero") val zero: List<String>?,
    @field:Json(name = "one") val one: List<String>?
) : Serializable
