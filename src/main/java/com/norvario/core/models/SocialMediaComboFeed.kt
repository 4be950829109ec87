package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * A combined social media feed: the posts of several accounts in one list.
 * (The tree holds no reader of these fields yet.)
 */
data class SocialMediaComboFeed(
    @field:Json(name = "entries") val entries: List<SocialMediaPost> = listOf()
) : Serializable
