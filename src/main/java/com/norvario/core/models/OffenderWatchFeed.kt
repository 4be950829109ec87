/*
 * Models a sex-offender map feed and makes each pin a ClusterItem, so the Maps utility clusterer
 * can place and label it directly. Absent keys fall back to empty or zero values, so a pin without
 * coordinates sits at 0,0.
 */
package com.norvario.core.models

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem
import com.squareup.moshi.Json
import java.io.Serializable

/**
 * A sex-offender map feed: the county the map centres on and the offenders' pins.
 */
data class OffenderWatchFeed(
    @field:Json(name = "county") val county: OffenderWatchCountyObject?,
    @field:Json(name = "pins") val pins: List<OffenderWatchPin> = listOf()
) : Serializable

/**
 * The county of a sex-offender map, by its centre.
 */
data class OffenderWatchCountyObject(
    @field:Json(name = "latitude") val latitude: Double,
    @field:Json(name = "longitude") val longitude: Double
) : Serializable

/**
 * One offender on the map: name (rawTitle), status (subtitle), address, HTML content, photo URLs,
 * the OffenderWatch id and extra detail buttons.
 */
data class OffenderWatchPin(
    @field:Json(name = "address") val address: String = "",
    @field:Json(name = "content") val content: String?,
    @field:Json(name = "extra") val extra: OffenderWatchExtraItem?,
    @field:Json(name = "images") val images: List<Any?> = listOf(),
    @field:Json(name = "latitude") val latitude: Double = 0.0,
    @field:Json(name = "longitude") val longitude: Double = 0.0,
    @field:Json(name = "offenderID") val offenderID: String?,
    @Json(name = "title") val rawTitle: String = "",
    @field:Json(name = "subtitle") val subtitle: String = ""
) : Serializable, ClusterItem {
    /**
     * Builds a new LatLng from the stored coordinates on every call.
     */
    override fun getPosition(): LatLng = LatLng(latitude, longitude)
    /**
     * The property is named rawTitle because a property named title would generate a getTitle()
     * that clashes with this required override.
     */
    override fun getTitle(): String = rawTitle
    /**
     * The subtitle serves as the marker's snippet text.
     */
    override fun getSnippet(): String = subtitle
}

/**
 * Extra detail buttons of an offender pin.
 */
data class OffenderWatchExtraItem(
    @field:Json(name = "buttons") val buttons: List<DetailButtonsArrayItem>?
) : Serializable
