package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * The hourly forecast; message is set (and data empty) when the service could not answer.
 */
data class WeatherHourlyFeed(
    @field:Json(name = "message") val message: String?,
    @field:Json(name = "data") val data: List<WeatherHourlyItem> = listOf()
) : Serializable

/**
 * One hour of the forecast: conditions text, icon file name ("pcloudy.png"), temperature and
 * felt temperature in °F and °C.
 */
data class WeatherHourlyItem(
    @field:Json(name = "title") val title: String?,
    @field:Json(name = "icon") val icon: String?,
    @field:Json(name = "tempF") val tempF: Double?,
    @field:Json(name = "tempC") val tempC: Double?,
    @field:Json(name = "feelslikeF") val feelslikeF: Double?,
    @field:Json(name = "feelslikeC") val feelslikeC: Double?,
    @field:Json(name = "timestamp") val timestamp: Long?
) : Serializable
