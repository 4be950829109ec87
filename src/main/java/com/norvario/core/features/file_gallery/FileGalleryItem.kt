/*
 * Holds one gallery entry parsed by Moshi from the JSON keys title, date, type and url; viewed has
 * no @Json name, is the only mutable field and defaults to false.
 */
package com.norvario.core.features.file_gallery

import com.squareup.moshi.Json
import java.io.Serializable

data class FileGalleryItem(
    @Json(name = "title")
    val title: String,
    @Json(name = "date")
    val date: FileGalleryObject,
    @Json(name = "type")
    val type: String,
    var viewed: Boolean = false,
    @Json(name = "url")
    val url: String,
) : Serializable
