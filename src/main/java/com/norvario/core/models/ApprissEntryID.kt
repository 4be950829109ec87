package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * The database id of an inmate entry.
 */
data class ApprissEntryID(
        @Json(name = "\$oid") val id: String?
) : Serializable

/**
 * An inmate entry's date; sec is epoch seconds.
 */
data class ApprissInmateDate(
        @field:Json(name = "sec") val sec: Long?
) : Serializable

/**
 * An inmate photo in its two sizes (URLs).
 */
data class ApprissInmateImage(
        @field:Json(name = "small") val small: String?,
        @field:Json(name = "large") val large: String?
) : Serializable

/**
 * One page of inmate search results and its paging state.
 */
data class ApprissVineFeed(
        @field:Json(name = "entries") val entries: List<ApprissInmateItem> = listOf(),
        @field:Json(name = "pagination") val pagination: ApprissPagination?
) : Serializable
