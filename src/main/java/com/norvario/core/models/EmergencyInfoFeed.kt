package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * Emergency info: the sections of the preparedness checklist.
 */
data class EmergencyInfoFeed(
    @field:Json(name = "checklist") val checklist: List<EmergencyInfoContent>?
) : Serializable

/**
 * One checklist section: its title and its supplies.
 */
data class EmergencyInfoContent(
    @field:Json(name = "sectionTitle") val sectionTitle: String?,
    @field:Json(name = "items") val items: List<EmergencyChecklistItem>?
) : Serializable

/**
 * One supply of the checklist (from the feed or added by the user): its name and description.
 */
data class EmergencyChecklistItem(
    @field:Json(name = "title") val title: String?,
    @field:Json(name = "description") val description: String?
) : Serializable
