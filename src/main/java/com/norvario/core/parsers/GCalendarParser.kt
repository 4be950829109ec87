/*
 * Turns a Google Calendar events response into CalendarItem rows for a list and adds a month
 * header whenever the start month differs from the previous event's. parse reads the source and
 * walks "items" in order. For each event it fills both the display dates and the uncorrupted dates
 * from readDate. The companion starts the parse on the AsyncTask thread pool, and the delegate
 * receives whatever rows were built.
 */
package com.norvario.core.parsers

import android.os.AsyncTask
import com.norvario.core.base.BaseParser
import com.norvario.core.error.OCVLog
import com.norvario.core.models.CalendarItem
import com.norvario.core.transactions.Delegate
import com.norvario.core.transactions.ReturnDelegate
import org.json.JSONObject
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.Vector

/**
 * Reads a Google Calendar events list (`{"items":[{summary, description, location, htmlLink,
 * start{dateTime|date}, end{dateTime|date}}]}`, ordered by start) into events, with a month header
 * row before the first event of each month.
 */
class GCalendarParser(onPreExecute: Delegate?, doInBackground: Delegate?, onPostExecute: ReturnDelegate<Vector<CalendarItem>>, feed: String) : BaseParser<CalendarItem>(onPreExecute, doInBackground, onPostExecute, feed) {

    override fun parse(feed: String?): Vector<CalendarItem> {
        val returnVal = Vector<CalendarItem>()
        try {
            // When there is no "items" array, the result is empty and no error is logged.
            val items = JSONObject(getSourceString(feed)).optJSONArray("items") ?: return returnVal
            val monthFormat = DateTimeFormatter.ofPattern("MMMM", Locale.ENGLISH)
            // Holds the year and month of the previous event's start. Headers come only from this
            // comparison, so the feed's start order is what keeps one header per month.
            var lastMonth: String? = null
            for (i in 0 until items.length()) {
                val event = items.getJSONObject(i)
                val item = CalendarItem()
                item.title = event.optString("summary", "")
                item.description = event.optString("description", "")
                item.address = event.optString("location", "")
                item.htmlLink = event.optString("htmlLink", "")
                item.uncorruptedStartTime = readDate(event.optJSONObject("start"))
                item.uncorruptedEndTime = readDate(event.optJSONObject("end"))
                // The display dates start out as copies of the uncorrupted ones.
                item.startDate = item.uncorruptedStartTime
                item.endDate = item.uncorruptedEndTime
                // An event whose start is missing, or has neither "dateTime" nor "date", is
                // dropped and gets no header.
                val start = item.startDate ?: continue

                // The month is taken in the device's time zone, the same zone that readDate uses
                // for all-day dates.
                val startZoned = start.toInstant().atZone(ZoneId.systemDefault())
                // Keying by both year and month keeps the same month of two different years apart,
                // so each one gets its own header.
                val month = startZoned.format(DateTimeFormatter.ofPattern("yyyy-MM"))
                if (month != lastMonth) {
                    val header = CalendarItem()
                    header.style = CalendarItem.HEADER
                    // The header's title is the full English month name, and it carries the start
                    // of the first event in that month.
                    header.title = startZoned.format(monthFormat)
                    header.startDate = start
                    header.uncorruptedStartTime = start
                    returnVal.add(header)
                    lastMonth = month
                }
                returnVal.add(item)
            }
        } catch (e: Exception) {
            // An exception in the middle of the loop, such as an unparseable timestamp, ends the
            // walk, but the rows added before it are still returned.
            OCVLog.e("OCV - Parse Error", "Google calendar could not be read: " + e.message)
        }
        return returnVal
    }

    /**
     * A timed event's "dateTime" as its instant; an all-day event's "date" as local midnight.
     */
    private fun readDate(time: JSONObject?): Date? {
        if (time == null) return null
        val dateTime = time.optString("dateTime", "")
        // "dateTime" wins when both keys are present. It carries its own offset, so the result is
        // an exact instant.
        if (dateTime.isNotEmpty()) {
            return Date.from(OffsetDateTime.parse(dateTime).toInstant())
        }
        val date = time.optString("date", "")
        if (date.isNotEmpty()) {
            // An all-day "date" (yyyy-MM-dd) becomes the start of that day in the device's time
            // zone.
            return Date.from(LocalDate.parse(date).atStartOfDay(ZoneId.systemDefault()).toInstant())
        }
        return null
    }

    companion object {
        @JvmStatic
        fun parse(delegate: ReturnDelegate<Vector<CalendarItem>>, googleCalendarURL: String) {
            // The calendar URL is passed to the parser as its feed.
            GCalendarParser(null, null, delegate, googleCalendarURL).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }
}
