/*
 * Moshi models of the location notification feed: a list of locations to subscribe to and an
 * optional list of map polygons. Fields missing from the JSON fall back to the defaults given
 * here, such as empty strings, 0.0 coordinates and empty lists.
 */
package com.norvario.core.features.location_notification

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.squareup.moshi.Json

/**
 * The public locations a user can get push notifications for, and the map polygons drawn with
 * them (absent when the feed has none).
 */
data class LocationNotificationFeed(
    @Json(name = "publicLocations") val publicLocations: List<LocationNotificationLocation> = listOf(),
    @Json(name = "polygons") val polygons: List<PolygonObject>?
)

/**
 * One location: its name, address, position and the hidden push channel that a registration
 * subscribes to. isRegistered is the switch state on screen, not part of the feed.
 */
data class LocationNotificationLocation(
    @Json(name = "title") val title: String = "",
    @Json(name = "address") val address: String = "",
    @Json(name = "lat") val lat: Double = 0.0,
    @Json(name = "long") val long: Double = 0.0,
    @Json(name = "pushChannelTitle") val pushChannelTitle: String = ""
) {
    /**
     * Held as Compose state so a switch bound to it redraws when it changes. Because it is
     * declared in the body, it takes no part in equals, hashCode or copy, and a copied location
     * starts unregistered again.
     */
    @Json(ignore = true)
    val isRegistered: MutableState<Boolean> = mutableStateOf(false)
}

/**
 * A map area: its outline as [latitude, longitude] pairs and its colours.
 * (The tree holds no reader of these fields yet.)
 */
data class PolygonObject(
    @Json(name = "title") val title: String?,
    @Json(name = "points") val points: List<List<Double>> = listOf(),
    @Json(name = "fillHex") val fillHex: String?,
    @Json(name = "strokeHex") val strokeHex: String?
)
