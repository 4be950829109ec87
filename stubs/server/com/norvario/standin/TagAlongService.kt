package com.norvario.standin

import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for the tag-along sessions API (TagAlongMapFragment, TagAlongParser) on
 * https://tagalong.api.appvendor.example/prod/session/<id>:
 * - POST <id>/points {started, latitude, longitude, timestamp, battery}: the first pin opens the
 *   session, each pin is kept in order; a closed session takes no more pins (409).
 * - POST <id>/close {ends}: closes it.
 * - GET <id>: {"session":{"session":{started, ends, id, closed}, "points":[…]}}, "ends" being the
 *   close time, or the last pin's time while open; an unknown id is 404.
 * Sessions are kept in memory, and the content's tagalong/sessions.json (the same shape, a list
 * under "sessions") holds sessions that others shared before the run.
 */
class TagAlongService(private val content: Content) : Service {

    private class Session(val id: String, val started: Long, var ends: Long?, val points: MutableList<Map<String, Any?>>)

    private val sessions = ConcurrentHashMap<String, Session>()

    override fun accepts(request: Request) = request.host == HOST && request.path.startsWith(PATH)

    override fun handle(request: Request): Response {
        val parts = request.path.removePrefix(PATH).split('/')
        val id = parts[0]
        if (id.isEmpty()) return Response.json(400, """{"message":"Missing session id"}""")
        val session = sessions[id] ?: shared(id)
        return when {
            request.method == "GET" && parts.size == 1 -> session?.let { Response.json(200, Json.write(feed(it))) }
                ?: Response.json(404, """{"message":"No session $id"}""")
            request.method == "POST" && parts.getOrNull(1) == "points" -> {
                val body = Json.parseObject(request.body) ?: return Response.json(400, """{"message":"Invalid JSON"}""")
                val point = listOf("latitude", "longitude", "timestamp", "battery").associateWith { body[it] as? Number }
                if (point.values.any { it == null }) return Response.json(400, """{"message":"latitude, longitude, timestamp and battery are required"}""")
                val open = session ?: Session(id, (body["started"] as? Number)?.toLong() ?: point["timestamp"]!!.toLong(), null, ArrayList())
                if (open.ends != null) return Response.json(409, """{"message":"Session $id is closed"}""")
                synchronized(open) { open.points.add(point) }
                sessions[id] = open
                Response.json(200, Json.write(feed(open)))
            }
            request.method == "POST" && parts.getOrNull(1) == "close" -> {
                val closed = session ?: return Response.json(404, """{"message":"No session $id"}""")
                closed.ends = (Json.parseObject(request.body)?.get("ends") as? Number)?.toLong() ?: (System.currentTimeMillis() / 1000)
                sessions[id] = closed
                Response.json(200, Json.write(feed(closed)))
            }
            else -> Response.json(405, """{"message":"Method not allowed"}""")
        }
    }

    private fun feed(s: Session): Map<String, Any?> {
        val points = synchronized(s) { ArrayList(s.points) }
        val last = points.lastOrNull()?.get("timestamp") as? Number
        return mapOf("session" to mapOf(
            "session" to mapOf("started" to s.started, "ends" to (s.ends ?: last?.toLong() ?: s.started), "id" to s.id, "closed" to (s.ends != null)),
            "points" to points
        ))
    }

    /** A session of the content's tagalong/sessions.json. */
    @Suppress("UNCHECKED_CAST")
    private fun shared(id: String): Session? {
        val list = content.text("tagalong/sessions.json")?.let { Json.parseObject(it) }?.get("sessions") as? List<Map<String, Any?>> ?: return null
        val entry = list.firstOrNull { (it["session"] as? Map<String, Any?>)?.get("id") == id } ?: return null
        val times = entry["session"] as Map<String, Any?>
        val closed = times["closed"] == true
        return Session(id, (times["started"] as Number).toLong(), if (closed) (times["ends"] as Number).toLong() else null,
            ArrayList((entry["points"] as? List<Map<String, Any?>>).orEmpty()))
    }

    companion object {
        private const val HOST = "tagalong.api.appvendor.example"
        private const val PATH = "/prod/session/"
    }
}
