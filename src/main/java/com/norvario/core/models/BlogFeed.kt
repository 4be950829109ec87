package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * One page of a blog: its entries and, for paginated requests, the paging state.
 */
data class BlogFeed(
    @field:Json(name = "entries") val entries: List<BlogItem> = listOf(),
    @field:Json(name = "pagination") val pagination: BlogPagination?
) : Serializable

/**
 * Paging state of a paginated blog request: the total number of entries and whether another page
 * follows.
 */
data class BlogPagination(
    @field:Json(name = "limit") val limit: Int?,
    @field:Json(name = "page") val page: Int?,
    @field:Json(name = "totalEntries") val totalEntries: Int?,
    @field:Json(name = "next") val next: Boolean = false
) : Serializable
