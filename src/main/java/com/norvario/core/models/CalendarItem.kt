/*
 * Holds one row of a calendar list, which is either an event or a month header, told apart by
 * style. The dates are mutable and nullable. startTime and endTime derive epoch milliseconds from
 * them each time they are read.
 */
package com.norvario.core.models

import java.io.Serializable
import java.util.Date

/**
 * An event of a Google calendar, or (style [HEADER]) a month header of the list. The
 * "uncorrupted" times are the event's wall-clock start and end as given by the calendar (for
 * all-day events the date at local midnight), used for display.
 */
class CalendarItem : Serializable {
    var title: String? = null
    var description: String? = null
    var address: String? = null
    var htmlLink: String? = null
    var style: Int = EVENT
    var startDate: Date? = null
    var endDate: Date? = null
    var uncorruptedStartTime: Date? = null
    var uncorruptedEndTime: Date? = null

    /** Start in epoch milliseconds (0 when unknown). */
    val startTime: Long
        get() = startDate?.time ?: 0L

    /** End in epoch milliseconds (0 when unknown). */
    val endTime: Long
        get() = endDate?.time ?: 0L

    /**
     * These are the values of style. Because EVENT is the default, a row is a header only when
     * style is set to HEADER explicitly.
     */
    companion object {
        const val EVENT = -1
        const val HEADER = 2
    }
}
