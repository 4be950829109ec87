package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * The posts shown by a submenu's social media section.
 * (The tree holds no reader of these fields yet; the section view is drawn by
 * SubmenuBuilder.buildSocialMediaView.)
 */
data class SubmenuSocialMediaFeed(
    @field:Json(name = "entries") val entries: List<SocialMediaPost> = listOf()
) : Serializable

/**
 * One social media post: where it comes from ("facebook", "twitter", "instagram", ...), its
 * author, text, image, link and time (epoch seconds).
 */
data class SocialMediaPost(
    @field:Json(name = "id") val id: String?,
    @field:Json(name = "type") val type: String?,
    @field:Json(name = "author") val author: String?,
    @field:Json(name = "text") val text: String?,
    @field:Json(name = "imageURL") val imageURL: String?,
    @field:Json(name = "link") val link: String?,
    @field:Json(name = "date") val date: Long?
) : Serializable
