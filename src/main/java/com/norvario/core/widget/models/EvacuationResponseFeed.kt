/*
 * Models the evacuation status lookup and parses its body. getEvacuationResponseFeed builds a new
 * Moshi with the reflective Kotlin adapter on each call and reads the body straight into the
 * nested classes. Any level may be null when the JSON leaves it out, and malformed JSON makes
 * fromJson throw rather than return null.
 */
package com.norvario.core.widget.models

import com.squareup.moshi.Json
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import java.io.Serializable

/**
 * Answer of the evacuation status lookup: the current order of every zone.
 */
data class EvacuationResponseFeed (
    @Json(name="results" ) val results : EvacuationResponseResults?
): Serializable

data class EvacuationResponseResults (
    @Json(name="evacStatus" ) val evacStatus : EvacuationStatus?
): Serializable

/**
 * The evacuation order per zone: "Yes", "No" or "Partial".
 */
data class EvacuationStatus (
    @Json(name="a" ) val a : String?,
    @Json(name="b" ) val b : String?,
    @Json(name="c" ) val c : String?,
    @Json(name="d" ) val d : String?,
    @Json(name="e" ) val e : String?,
    @Json(name="mobileHome" ) val mobileHome : String?
): Serializable

/**
 * Parses the status lookup's JSON body; a JSON null body gives null.
 */
fun getEvacuationResponseFeed(json: String): EvacuationResponseFeed? {
    val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
    return moshi.adapter(EvacuationResponseFeed::class.java).fromJson(json)
}
