package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * The widget pager: card height is ratio times the card width, bgHex its background, delay the
 * auto-slide period in seconds (0 turns it off, null means the default), randomized shuffles the
 * pages once.
 */
data class Widget(
    @field:Json(name = "bgHex") val bgHex: String?,
    @field:Json(name = "delay") val delay: Double?,
    @field:Json(name = "randomized") val randomized: Boolean?,
    @field:Json(name = "ratio") val ratio: Double?,
    @field:Json(name = "views") val views: List<WidgetView>?
) : Serializable

/**
 * One widget page: its type ("image", "header", "calendar", ...) and its raw payload, handed to the
 * widget as a JSON string.
 */
data class WidgetView(
    @field:Json(name = "type") val type: String,
    @field:Json(name = "payload") val payload: Map<String, Any?>
) : Serializable
