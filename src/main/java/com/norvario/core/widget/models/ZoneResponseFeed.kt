package com.norvario.core.widget.models

import com.squareup.moshi.Json
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import java.io.Serializable

/**
 * Answer of the forecast cone lookup for a location: whether it lies in the 3-day or the 5-day
 * cone (coneValue 3 or 5; anything else means outside the cone).
 */
data class ZoneResponseFeed (
    @Json(name="results" ) val results : ZoneResponseResults?
): Serializable

data class ZoneResponseResults (
    @Json(name="coneValue" ) val coneValue : Int?
): Serializable

/**
 * Parses the cone lookup's JSON body; a JSON null body gives null.
 */
fun getZoneResponseFeed(json: String): ZoneResponseFeed? {
    val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
    return moshi.adapter(ZoneResponseFeed::class.java).fromJson(json)
}
