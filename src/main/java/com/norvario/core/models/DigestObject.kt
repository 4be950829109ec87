package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * One entry of the digest: type 1/6 blog post, 2 notification, 3 Facebook post, 4 calendar
 * event, 5 channel message; its title, images, time (epoch seconds) and the identifiers of its
 * source.
 */
data class DigestObject(
    @field:Json(name = "type") val type: Int?,
    @field:Json(name = "title") val title: String?,
    @field:Json(name = "content") val content: String?,
    @field:Json(name = "images") val images: List<BlogImage>?,
    @field:Json(name = "epoch") val epoch: Long?,
    @field:Json(name = "extra") val extra: Any?,
    @field:Json(name = "blogTitle") val blogTitle: String?,
    @field:Json(name = "blogIdentifier") val blogIdentifier: String?,
    @field:Json(name = "facebookPostID") val facebookPostID: String?,
    @field:Json(name = "calendarTitle") val calendarTitle: String?,
    @field:Json(name = "calendarID") val calendarID: String?,
    @field:Json(name = "channelTitle") val channelTitle: String?
) : Serializable
