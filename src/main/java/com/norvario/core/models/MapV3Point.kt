package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * A pin of a v3 map feed (a plain JSON list of points). The pin's type names its colour and
 * legend title; sort and sortSecondary are its primary and secondary filter (name = filter title,
 * value = filter value).
 */
data class MapV3Point(
        @Json(name = "address") val address: String?,
        @Json(name = "description") val description: String?,
        @Json(name = "directions") val directions: Boolean? = true,
        @Json(name = "email") val email: List<MapPointEmail> = listOf(),
        @Json(name = "endDate") val endDate: Long?,
        @Json(name = "extra") val extra: Any?,
        @Json(name = "facebookLink") val facebookLink: String = "",
        @Json(name = "images") val images: List<MapPointImage> = listOf(),
        @Json(name = "latitude") val latitude: String?,
        @Json(name = "longitude") val longitude: String?,
        @Json(name = "links") val links: List<MapPointLink> = listOf(),
        @Json(name = "phone") val phone: List<MapPointPhone> = listOf(),
        @Json(name = "pinID") val pinID: String?,
        @Json(name = "sort") val sort: MapV3Sort?,
        @Json(name = "sortSecondary") val sortSecondary: MapV3Sort?,
        @Json(name = "startDate") val startDate: Long?,
        @Json(name = "status") val status: String?,
        @Json(name = "subtitle") val subtitle: String?,
        @Json(name = "tags") val tags: List<Any>?,
        @Json(name = "title") val title: String = "",
        @Json(name = "twitterHandle") val twitterHandle: String = "",
        @Json(name = "type") val type: MapV3Type
) : Serializable

/**
 * A v3 filter: its title (name) and this pin's value.
 */
data class MapV3Sort(
        @Json(name = "name") val name: String?,
        @Json(name = "value") val value: String = ""
) : Serializable

/**
 * A v3 pin type: the pin colour name and the legend title.
 */
data class MapV3Type(
        @Json(name = "pin") val pin: String = "",
        @Json(name = "title") val title: String = ""
) : Serializable
