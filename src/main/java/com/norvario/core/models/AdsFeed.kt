package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * An ad banner: the ads it flips through every delay seconds, its height as a ratio of the screen
 * width, and whether the screen's content extends under it.
 */
data class AdsFeed(
    @field:Json(name = "ads") val ads: List<Ad> = listOf(),
    @field:Json(name = "delay") val delay: Int = 5,
    @field:Json(name = "extend") val extend: Boolean = false,
    @field:Json(name = "ratio") val ratio: Double = 0.25
) : Serializable

/**
 * One ad: its image and the feature a tap runs.
 */
data class Ad(
    @field:Json(name = "adImageURL") val adImageURL: String?,
    @field:Json(name = "featureItem") val featureItem: FeatureObject?
) : Serializable
