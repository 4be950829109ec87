/*
 * Holds paging metadata from a JSON response; next flags whether another page follows.
 */
package com.norvario.core.models

import com.squareup.moshi.Json

import java.io.Serializable

/**
 * page is a String while limit is an Int.
 */
data class ApprissPagination(
        @field:Json(name = "limit") val limit: Int,
        @field:Json(name = "page") val page: String,
        @field:Json(name = "numEntries") val numEntries: Int,
        @field:Json(name = "totalInmates") val totalInmates: Int,
        @field:Json(name = "next") val next: Boolean
        ) : Serializable
