/*
 * Binds a calendar event from JSON with Moshi. Three fields are skipped by Moshi: the two
 * processed dates, set later from the raw epoch seconds, and the header flag that turns the object
 * into a date row.
 */
package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable
import java.time.OffsetDateTime

/**
 * A calendar event of a calendar feed (start and end in epoch seconds), or a date header row of
 * the calendar list. The processed dates are the raw ones in the device's time zone, filled in
 * after parsing.
 */
class OCVCalendarItem : Serializable {
    @Json(name = "title") var title: String? = null
    @Json(name = "description") var description: String? = null
    @Json(name = "address") var address: String = ""
    /**
     * The JSON keys startDate and endDate fill the Raw fields; the values are epoch seconds, not
     * milliseconds.
     */
    @Json(name = "startDate") var startDateRaw: Long? = null
    @Json(name = "endDate") var endDateRaw: Long? = null
    @Json(name = "type") var type: OCVCalendarType? = null
    /**
     * ignore = true keeps these out of JSON in both directions, so they stay null or false after
     * parsing until code sets them.
     */
    @Json(ignore = true) var startDateProcessed: OffsetDateTime? = null
    @Json(ignore = true) var endDateProcessed: OffsetDateTime? = null
    @Json(ignore = true) var isHeader: Boolean = false
}

/**
 * The type of a calendar event: its name and the colour category its badge is drawn in.
 */
data class OCVCalendarType(
    @field:Json(name = "title") val title: String?,
    @field:Json(name = "category") val category: String?
) : Serializable
