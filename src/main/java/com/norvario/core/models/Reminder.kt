package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable
import java.util.Date

/**
 * A reminder: its title and when it is due. The feed's reminder is the template each new
 * reminder is copied from.
 */
data class Reminder(
    @field:Json(name = "title") val title: String = "",
    @field:Json(name = "date") val date: Date
) : Serializable
