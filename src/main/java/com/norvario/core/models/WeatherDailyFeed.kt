package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * The daily forecast; message is set (and data empty) when the service could not answer.
 */
data class WeatherDailyFeed(
    @field:Json(name = "message") val message: String?,
    @field:Json(name = "data") val data: List<WeatherItem> = listOf()
) : Serializable

/**
 * One day of the forecast: conditions text, icon file name, average, high and low temperature in
 * °F and °C.
 */
data class WeatherItem(
    @field:Json(name = "title") val title: String = "",
    @field:Json(name = "icon") val icon: String?,
    @field:Json(name = "avgTempF") val avgTempF: Double?,
    @field:Json(name = "avgTempC") val avgTempC: Double?,
    @field:Json(name = "maxTempF") val maxTempF: Double?,
    @field:Json(name = "maxTempC") val maxTempC: Double?,
    @field:Json(name = "minTempF") val minTempF: Double?,
    @field:Json(name = "minTempC") val minTempC: Double?,
    @field:Json(name = "timestamp") val timestamp: Long?
) : Serializable
