/*
 * Models the zone lookup for a location and parses its body. getForecastConeResponseFeed builds a
 * fresh Moshi with reflective Kotlin adapters on every call. Absent keys leave nulls, and
 * malformed JSON makes fromJson throw instead of returning null.
 */
package com.norvario.core.widget.models

import com.squareup.moshi.Json
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import java.io.Serializable

/**
 * Answer of the evacuation zone lookup for a location: the zone ("A" to "E" or "MobileHome") and
 * the address of the property matched; a null address means no property matched.
 */
data class ForecastConeResponseFeed (
    @Json(name="results" ) val results : ForecastConeResponseResults?
): Serializable

data class ForecastConeResponseResults (
    @Json(name="evacZone" ) val evacZone : String?,
    @Json(name="address" ) val address : String?
): Serializable

/**
 * Parses the zone lookup's JSON body; a JSON null body gives null.
 */
fun getForecastConeResponseFeed(json: String): ForecastConeResponseFeed? {
    val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
    return moshi.adapter(ForecastConeResponseFeed::class.java).fromJson(json)
}
