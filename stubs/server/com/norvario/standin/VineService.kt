package com.norvario.standin

/**
 * The VINE inmate API (ApprissVineSearchFragment, InmateNotificationsFragment), on the content's
 * vine/<agency>.json ({"entries":[inmate, …]}, each with "_id":{"$oid"}, title, date.sec, siteID, agencyID):
 *   GET  vine.prod3.service.example /list/<agency>?page=&sort=&limit=   one page of the agency's inmates
 *   GET  vine.prod3.service.example /search/<agency>?q=&sort=           the inmates whose name or inmate ID has every word of q
 *   POST vine.prod3.provider.example /register/<entry id>               a notification registration, JSON
 *        {siteID, agencyID, language_cd, sms?, email?, phone?}, kept in [registrations]
 * Sorts: dateDesc (also the default), dateAsc, nameAZ, nameZA. Pages answer {"entries":[…],"pagination":
 * {limit, page, numEntries, totalInmates, next}}. Each call needs an x-api-key header.
 */
class VineService(private val content: Content) : Service {

    /** Registrations accepted, in order (the posted JSON with the entry id). */
    val registrations: MutableList<Map<String, Any?>> = java.util.Collections.synchronizedList(ArrayList())

    override fun accepts(request: Request) =
        (request.host == HOST && request.method == "GET" && (request.path.startsWith("/list/") || request.path.startsWith("/search/"))) ||
            (request.host == REGISTER_HOST && request.method == "POST" && request.path.startsWith("/register/"))

    override fun handle(request: Request): Response {
        request.refusedWithoutKey()?.let { return it }
        if (request.method == "POST") return register(request.path.removePrefix("/register/"), request.body)
        val search = request.path.startsWith("/search/")
        val agency = request.path.substringAfter('/', "").substringAfter('/')
        val inmates = inmates(agency) ?: return Response.json(404, """{"message":${Json.quote("No agency $agency")}}""")
        val found = if (search) {
            val words = request.query["q"].orEmpty().lowercase().split(' ', ',').filter { it.isNotEmpty() }
            if (words.isEmpty()) return Response.json(400, """{"message":"Missing q"}""")
            inmates.filter { inmate -> words.all { it in "${inmate["title"]} ${inmate["inmateID"]}".lowercase() } }
        } else inmates
        val sorted = when (request.query["sort"]) {
            "dateAsc" -> found.sortedBy { seconds(it) }
            "nameAZ" -> found.sortedBy { it["title"].toString() }
            "nameZA" -> found.sortedByDescending { it["title"].toString() }
            else -> found.sortedByDescending { seconds(it) }
        }
        val limit = request.query["limit"]?.toIntOrNull()?.takeIf { it > 0 } ?: 25
        val page = if (search) 1 else request.query["page"]?.toIntOrNull()?.takeIf { it > 0 } ?: 1
        val entries = sorted.drop((page - 1) * limit).take(limit)
        val pagination = mapOf("limit" to limit, "page" to page.toString(), "numEntries" to entries.size,
            "totalInmates" to sorted.size, "next" to (page * limit < sorted.size))
        return Response.json(200, Json.write(mapOf("entries" to entries, "pagination" to pagination)))
    }

    private fun register(entryID: String, body: String): Response {
        val posted = Json.parseObject(body) ?: return Response.json(400, """{"message":"Body is no JSON object"}""")
        val inmate = content.dir.resolve("vine").listFiles { f -> f.name.endsWith(".json") && f.name != "charges.json" }.orEmpty()
            .flatMap { inmates(it.name.removeSuffix(".json")).orEmpty() }
            .firstOrNull { (it["_id"] as? Map<*, *>)?.get("\$oid") == entryID }
            ?: return Response.json(404, """{"message":${Json.quote("No inmate $entryID")}}""")
        if (posted["siteID"] != inmate["siteID"] || posted["agencyID"] != inmate["agencyID"])
            return Response.json(400, """{"message":"siteID or agencyID do not match the inmate"}""")
        val languages = (content.text(LANGUAGES)?.let { Json.parseObject(it) }?.get("terms") as? List<*>).orEmpty()
            .map { (it as? Map<*, *>)?.get("term_refid") }
        if (posted["language_cd"] !in languages)
            return Response.json(400, """{"message":"Unknown language_cd"}""")
        if (listOf("sms", "email", "phone").none { !(posted[it] as? String).isNullOrBlank() })
            return Response.json(400, """{"message":"No sms, email or phone to notify"}""")
        val registration = posted + ("entryID" to entryID)
        registrations.add(registration)
        return Response.json(200, Json.write(registration))
    }

    @Suppress("UNCHECKED_CAST")
    private fun inmates(agency: String): List<Map<String, Any?>>? {
        if (!isAppID(agency)) return null
        val feed = content.text("vine/$agency.json")?.let { Json.parseObject(it) } ?: return null
        return feed["entries"] as? List<Map<String, Any?>>
    }

    private fun seconds(inmate: Map<String, Any?>) = ((inmate["date"] as? Map<*, *>)?.get("sec") as? Number)?.toLong() ?: 0L

    companion object {
        const val HOST = "vine.prod3.service.example"
        const val REGISTER_HOST = "vine.prod3.provider.example"
        /** The registration languages (InmateNotificationsFragment's language map, served as a file). */
        const val LANGUAGES = "app-files/vine-language-map.json"
    }
}
