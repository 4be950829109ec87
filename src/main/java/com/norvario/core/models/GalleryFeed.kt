package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * A photo gallery; entries is reassigned when the screen sorts them.
 */
data class GalleryFeed(
    @field:Json(name = "entries") var entries: List<GalleryItem> = listOf()
) : Serializable

/**
 * One photo: its title, the categories it is found under, and its image in two sizes.
 */
data class GalleryItem(
    @field:Json(name = "title") val title: String?,
    @field:Json(name = "categories") val categories: List<String>?,
    @field:Json(name = "image") val image: BlogImage?
) : Serializable
