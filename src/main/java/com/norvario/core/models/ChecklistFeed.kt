package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * A checklist: titled sections of item texts.
 */
data class ChecklistFeed(
    @field:Json(name = "sections") val sections: List<CheckItem>?
) : Serializable

/**
 * One checklist section: its title and the texts of its items.
 */
data class CheckItem(
    @field:Json(name = "title") val title: String?,
    @field:Json(name = "items") val items: List<String>?
) : Serializable
