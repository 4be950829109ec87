package com.norvario.core.features.dynamic_water_calculator

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

/**
 * The water bill calculator: its rate types by key, the one selected at first, and the order the
 * types are listed in (by default the map's order). Parsed by [WaterCalcFeedJsonAdapter].
 */
@JsonClass(generateAdapter = true)
data class WaterCalcFeed(
    @Json(name = "defaultType") val defaultType: String,
    @Json(name = "rateTypes") val rateTypes: Map<String, RateTypeData>,
    @Json(name = "order") val order: List<String> = rateTypes.keys.toList()
) : Serializable

/**
 * One water rate type: its display name, the fixed charge per bill and the price per unit of
 * water used.
 * (The tree holds no reader of these fields yet.)
 */
data class RateTypeData(
    @Json(name = "title") val title: String?,
    @Json(name = "baseCharge") val baseCharge: Double?,
    @Json(name = "ratePerUnit") val ratePerUnit: Double?,
    @Json(name = "unit") val unit: String?
) : Serializable
