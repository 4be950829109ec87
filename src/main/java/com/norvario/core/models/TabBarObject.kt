package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * The bottom tab bar. tabs holds feature keys, or "manifestMenu" for the main menu tab, whose text
 * and icon (a menu icon name or an https URL) come from homeText/homeImage. Everything but tabs has
 * a default, so a bar built from cached favorites needs only the tab list.
 */
data class TabBarObject(
    @field:Json(name = "tabs") val tabs: List<String>,
    @field:Json(name = "homeText") val homeText: String = "Home",
    @field:Json(name = "homeImage") val homeImage: String = "home",
    @field:Json(name = "homeInactiveImageURL") val homeInactiveImageURL: String? = null,
    @field:Json(name = "homeInactiveImageURLUseTint") val homeInactiveImageURLUseTint: Boolean = false,
    @field:Json(name = "backgroundHex") val backgroundHex: String = "#FFFFFF",
    @field:Json(name = "selectedButtonHex") val selectedButtonHex: String = "#000000",
    @field:Json(name = "unselectedButtonHex") val unselectedButtonHex: String = "#888888"
) : Serializable
