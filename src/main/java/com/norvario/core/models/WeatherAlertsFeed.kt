package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * Active weather alerts for the location; message is set (and data empty) when there are none or
 * the service could not answer.
 */
data class WeatherAlertsFeed(
    @field:Json(name = "message") val message: String?,
    @field:Json(name = "data") val data: List<WeatherAlertsItem> = listOf()
) : Serializable

/**
 * One alert: what it is and when it applies.
 */
data class WeatherAlertsItem(
    @field:Json(name = "details") val details: WeatherAlertDetails,
    @field:Json(name = "timestamps") val timestamps: WeatherAlertTimestamps
) : Serializable

/**
 * An alert's name, full text and type code ("WI.SW": phenomenon.significance).
 */
data class WeatherAlertDetails(
    @field:Json(name = "name") val name: String = "",
    @field:Json(name = "body") val body: String = "",
    @field:Json(name = "type") val type: String = ""
) : Serializable

/**
 * When an alert begins and expires, as ISO-8601 date-times.
 */
data class WeatherAlertTimestamps(
    @field:Json(name = "beginsISO") val beginsISO: String = "",
    @field:Json(name = "expiresISO") val expiresISO: String = ""
) : Serializable
