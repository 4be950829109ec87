/*
 * Maps the manifest endpoint's JSON onto nested Kotlin types and parses it with a reflection-based
 * Moshi adapter.
 */
package com.norvario.core.models

import com.squareup.moshi.Json
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.Serializable

/**
 * Body of the manifest endpoint: everything sits under "results", which carries the key of the
 * manifest that was served, the manifest itself and the query the server answered.
 */
data class ManifestAPIResponse(
    @field:Json(name = "results") val results: ManifestResults
) : Serializable

/**
 * manifest and query are non-null, so a body missing either fails to parse, while a missing
 * manifestKey just becomes null.
 */
data class ManifestResults(
    @field:Json(name = "manifestKey") val manifestKey: String?,
    @field:Json(name = "manifest") val manifest: MainManifestFeed,
    @field:Json(name = "query") val query: ManifestQuery
) : Serializable

/**
 * The query echoed back by the server; key is the all-in-one / sub-manifest key that was asked for.
 */
data class ManifestQuery(
    @field:Json(name = "key") val key: String?
) : Serializable

/**
 * Parses the manifest endpoint's JSON body. Moshi throws JsonDataException when a non-null field
 * is missing, and a JSON null body throws here.
 */
fun getManifestFeed(json: String): ManifestAPIResponse {
    // A new Moshi instance is built on every call. KotlinJsonAdapterFactory makes it honour Kotlin
    // nullability and constructor default values.
    val moshi: Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
    // fromJson returns null only for a JSON null literal, which the !! turns into a
    // NullPointerException.
    return moshi.adapter(ManifestAPIResponse::class.java).fromJson(json)!!
}
