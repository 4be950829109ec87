/*
 * Reads the featureID from an extra's JSON text. parseMapExtra only delegates to parseExtra, so
 * both kinds of extra share one shape and one parse path.
 */
package com.norvario.core.models

import com.squareup.moshi.Json
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.Serializable

/**
 * The extra data of a blog entry or map pin that links it to a manifest feature.
 */
data class BlogExtra(
    @field:Json(name = "featureID") val featureID: String?
) : Serializable

/**
 * Parses a blog entry's extra (as JSON text); null when the text is JSON null.
 */
fun parseExtra(json: String): BlogExtra? {
    // A new Moshi with Kotlin reflection is built on every call. Malformed text makes fromJson
    // throw instead of returning null.
    val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    return moshi.adapter(BlogExtra::class.java).fromJson(json)
}

/**
 * Parses a map pin's extra (as JSON text); same shape as a blog entry's extra.
 */
fun parseMapExtra(json: String): BlogExtra? = parseExtra(json)
