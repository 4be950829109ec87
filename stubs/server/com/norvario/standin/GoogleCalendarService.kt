package com.norvario.standin

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Stand-in for the Google Calendar API's event list (GCalendarFragment):
 *   GET www.googleapis.com /calendar/v3/calendars/<calendarID>/events ?key&timeMin&timeMax&orderBy&maxResults
 * The calendar is the content's calendars/<calendarID>.json, {"summary", "items": [{"summary", "description",
 * "location", "htmlLink", "start": {"dateTime"} or {"date"}, "end": ...}]}. The answer holds the events that end
 * after timeMin and start before timeMax (RFC 3339, the offset with or without a colon), by start time when
 * orderBy=startTime, at most maxResults. No key is HTTP 403, a bad time 400, an unknown calendar 404.
 */
class GoogleCalendarService(private val content: Content) : Service {

    override fun accepts(request: Request) = request.host == HOST && request.method == "GET" &&
        request.path.startsWith(PATH) && request.path.endsWith("/events")

    override fun handle(request: Request): Response {
        if (request.query["key"].isNullOrEmpty()) return error(403, "The request is missing a valid API key.")
        val id = request.path.removePrefix(PATH).removeSuffix("/events")
        if (!isAppID(id)) return error(404, "Not Found")
        val calendar = content.text("calendars/$id.json")?.let { Json.parseObject(it) } ?: return error(404, "Not Found")
        val min = request.query["timeMin"]?.let { time(it) ?: return error(400, "Bad timeMin") }
        val max = request.query["timeMax"]?.let { time(it) ?: return error(400, "Bad timeMax") }
        var events = (calendar["items"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().filter {
            val start = eventTime(it["start"]) ?: return@filter false
            val end = eventTime(it["end"]) ?: start
            (min == null || end.isAfter(min)) && (max == null || start.isBefore(max))
        }
        if (request.query["orderBy"] == "startTime") events = events.sortedBy { eventTime(it["start"]) }
        request.query["maxResults"]?.toIntOrNull()?.let { events = events.take(it) }
        return Response.json(200, Json.write(mapOf("kind" to "calendar#events", "summary" to calendar["summary"], "items" to events)))
    }

    private fun eventTime(value: Any?): OffsetDateTime? {
        val time = value as? Map<*, *> ?: return null
        (time["dateTime"] as? String)?.let { return time(it) }
        return (time["date"] as? String)?.let { LocalDate.parse(it).atStartOfDay().atOffset(ZoneOffset.UTC) }
    }

    private fun time(text: String): OffsetDateTime? =
        try { OffsetDateTime.parse(text) } catch (e: Exception) {
            try { OffsetDateTime.parse(text, NO_COLON) } catch (e: Exception) { null }
        }

    private fun error(status: Int, message: String) =
        Response.json(status, Json.write(mapOf("error" to mapOf("code" to status, "message" to message))))

    companion object {
        const val HOST = "www.googleapis.com"
        private const val PATH = "/calendar/v3/calendars/"
        private val NO_COLON = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx")
    }
}
