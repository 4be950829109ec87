package com.norvario.standin

/**
 * The push API of push.api.appvendor.example/prod (com.norvario.OcvappsClient, called by Push3Handler and
 * ThrottledPushClient): devices and their channel registrations are kept in memory; the channels and the
 * pushes sent come from the content folder:
 *   apps/<appID>/push/channels.json  {"messages": [...], "content": [...], "mass": [...]}, each channel
 *       {"channelID", "title", "register", "hidden", "protection", "sound"} and, when protected, its "pin"
 *       (never listed);
 *   apps/<appID>/push/history.json   {"pushHistory": [{"id", "channelID", "push", "summary", "date" (epoch
 *       seconds), "active", "imageUrls", "lang_title", "lang_content"}]}; each push is answered with the
 *       title of its channel as "channel".
 * An app without channels.json has no push (bad appID). Like the API gateway in front of the real one, a
 * request without an x-api-key header is refused (403).
 * Every answer carries {"response": {"statusCode", "message"}}. A refused /push/verify is an HTTP 400 whose
 * body adds "ocvStatusCode" (the verify flow reads it from the error to recover); the other operations
 * answer their 6xx codes in the status block of an HTTP 200, where their callers look for them.
 *   POST /push/registerDevice    {"appID", "data": {"os", "deviceToken"}}       617 bad appID, 618 token, 619 os
 *   GET  /push/channels/pushList ?appID                                         612 bad appID
 *   POST /push/registerChannels  {"appID", "data": {"os", "token", "channels": [{"channelName", "pin",
 *                                "isRegistered"}]}}   612 appID, 613 token, 614 os, 615 device unknown, 616 PIN
 *   GET  /push/verify            ?token&appID&notify  620 token, 621 appID, 622 device unknown, 623 no channel
 *   GET  /push/history           ?appID&channel&token&pushID                    612 bad appID, 613 token
 *   POST /push/analytics         {"appID", "data": {"id", "onCreate", "os"}}   600 appID, 601 os, 602 onCreate,
 *                                                                               603 push id
 */
class PushService(private val content: Content) : Service {

    /** appID → device token → the channelIDs it is registered on. */
    private val devices = HashMap<String, MutableMap<String, MutableSet<String>>>()

    /** appID/pushID → times the push was opened. */
    val opens = HashMap<String, Int>()

    override fun accepts(request: Request) =
        request.host == HOST && request.path.startsWith("/prod/push/")

    override fun handle(request: Request): Response {
        request.refusedWithoutKey()?.let { return it }
        val body = if (request.method == "POST") Json.parseObject(request.body) ?: emptyMap() else emptyMap()
        val data = body["data"] as? Map<*, *> ?: emptyMap<String, Any?>()
        return synchronized(this) {
            when ("${request.method} ${request.path.removePrefix("/prod").trimEnd('/')}") {
                "POST /push/registerDevice" -> registerDevice(body["appID"] as? String, data)
                "GET /push/channels/pushList" -> pushList(request.query["appID"])
                "POST /push/registerChannels" -> registerChannels(body["appID"] as? String, data)
                "GET /push/verify" -> verify(request.query["appID"], request.query["token"].orEmpty())
                "GET /push/history" -> history(request.query)
                "POST /push/analytics" -> analytics(body["appID"] as? String, data)
                else -> Response.json(404, """{"message":"Not Found"}""")
            }
        }
    }

    private fun registerDevice(appID: String?, data: Map<*, *>): Response {
        if (channels(appID) == null) return failure(617, "Bad App ID")
        val token = (data["deviceToken"] as? String).orEmpty()
        if (token.isBlank()) return failure(618, "Invalid device token")
        if ((data["os"] as? String).isNullOrEmpty()) return failure(619, "Missing OS")
        devices.getOrPut(appID!!) { HashMap() }.getOrPut(token) { LinkedHashSet() }
        return success("Device registered")
    }

    private fun pushList(appID: String?): Response {
        val channels = channels(appID) ?: return failure(612, "Bad App ID")
        val lists = GROUPS.associateWith { group -> channels.getValue(group).map { it - "pin" } }
        return success("OK", lists)
    }

    private fun registerChannels(appID: String?, data: Map<*, *>): Response {
        val channels = channels(appID) ?: return failure(612, "Bad App ID")
        val token = (data["token"] as? String).orEmpty()
        if (token.isBlank()) return failure(613, "Invalid token")
        if ((data["os"] as? String).isNullOrEmpty()) return failure(614, "Missing OS")
        val registered = devices[appID]?.get(token) ?: return failure(615, "Device not registered")
        val byID = channels.values.flatten().associateBy { it["channelID"] as? String }
        val asked = (data["channels"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
        // A protected channel registers only with its PIN; one wrong PIN refuses the whole request.
        for (item in asked) {
            val channel = byID[item["channelName"] as? String] ?: continue
            if (item["isRegistered"] == true && !(channel["protection"] as? String).isNullOrEmpty() &&
                item["pin"]?.toString() != channel["pin"]?.toString())
                return failure(616, "Wrong PIN for ${channel["channelID"]}")
        }
        val echo = asked.map { item ->
            val name = item["channelName"] as? String
            if (name != null && byID.containsKey(name)) {
                if (item["isRegistered"] == true) registered.add(name) else registered.remove(name)
            }
            mapOf("channelName" to name, "isRegistered" to (name in registered))
        }
        return success("OK", mapOf("channels" to echo))
    }

    private fun verify(appID: String?, token: String): Response {
        if (channels(appID) == null) return refusal(621, "Bad App ID")
        if (token.isBlank()) return refusal(620, "Invalid token")
        val registered = devices[appID]?.get(token) ?: return refusal(622, "Device not registered")
        if (registered.isEmpty()) return refusal(623, "Device is registered to no channel")
        return success("Verified", mapOf("registeredChannels" to registered.toList()))
    }

    private fun history(query: Map<String, String>): Response {
        val appID = query["appID"]
        val channels = channels(appID) ?: return failure(612, "Bad App ID")
        val registered = devices[appID]?.get(query["token"].orEmpty()) ?: return failure(613, "Invalid token")
        val titles = channels.values.flatten().associate { it["channelID"] as? String to it["title"] }
        val channel = query["channel"].orEmpty()
        val pushID = query["pushID"].orEmpty()
        val pushes = pushes(appID!!)
            .filter { it["channelID"] in registered }
            .filter { channel.isEmpty() || it["channelID"] == channel }
            .filter { pushID.isEmpty() || it["id"] == pushID }
            .sortedByDescending { (it["date"] as? Number)?.toLong() ?: 0L }
            .map { push ->
                push + mapOf(
                    "channel" to titles[push["channelID"]],
                    "imageUrls" to (push["imageUrls"] ?: emptyList<String>()),
                    "lang_title" to (push["lang_title"] ?: emptyMap<String, String>()),
                    "lang_content" to (push["lang_content"] ?: emptyMap<String, String>())
                )
            }
        return success("OK", mapOf("pushHistory" to pushes))
    }

    private fun analytics(appID: String?, data: Map<*, *>): Response {
        if (channels(appID) == null) return failure(600, "Bad App ID")
        if ((data["os"] as? String).isNullOrEmpty()) return failure(601, "Missing OS")
        if (data["onCreate"] !is Boolean) return failure(602, "Missing onCreate")
        val id = data["id"] as? String
        if (id.isNullOrEmpty() || pushes(appID!!).none { it["id"] == id }) return failure(603, "Invalid push ID")
        opens.merge("$appID/$id", 1, Int::plus)
        return success("Recorded")
    }

    /** The app's channels by group (messages, content, mass); null when the app has no push. */
    private fun channels(appID: String?): Map<String, List<Map<String, Any?>>>? {
        if (!isAppID(appID)) return null
        val file = Json.parseObject(content.text("apps/$appID/push/channels.json") ?: return null) ?: return null
        return GROUPS.associateWith { group ->
            (file[group] as? List<*>).orEmpty().filterIsInstance<Map<String, Any?>>()
        }
    }

    private fun pushes(appID: String): List<Map<String, Any?>> =
        (content.text("apps/$appID/push/history.json")?.let { Json.parseObject(it) }?.get("pushHistory") as? List<*>)
            .orEmpty().filterIsInstance<Map<String, Any?>>()

    private fun success(message: String, data: Any? = null): Response {
        val answer = LinkedHashMap<String, Any?>()
        answer["response"] = mapOf("statusCode" to 200, "message" to message)
        if (data != null) answer["data"] = data
        return Response.json(200, Json.write(whole(answer)))
    }

    private fun failure(code: Int, message: String) =
        Response.json(200, Json.write(mapOf("ocvStatusCode" to code, "message" to message, "response" to mapOf("statusCode" to code, "message" to message))))

    private fun refusal(code: Int, message: String) =
        Response.json(400, Json.write(mapOf("ocvStatusCode" to code, "message" to message, "response" to mapOf("statusCode" to code, "message" to message))))

    /** JSON numbers are read as doubles; whole ones are written back as integers (dates, active). */
    private fun whole(value: Any?): Any? = when (value) {
        is Double -> if (value == Math.floor(value) && !value.isInfinite()) value.toLong() else value
        is Map<*, *> -> value.entries.associate { it.key to whole(it.value) }
        is List<*> -> value.map { whole(it) }
        else -> value
    }

    companion object {
        const val HOST = "push.api.appvendor.example"
        private val GROUPS = listOf("messages", "content", "mass")
    }
}
