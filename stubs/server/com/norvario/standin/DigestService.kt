package com.norvario.standin

/**
 * The digest API (DigestWidget):
 *   GET api.appcontent.example /dynamic/digest/<appID>/<eid>?appID&hash&time
 * answers the digest <eid> of the app's apps/<appID>/digest/<eid>.json, {"items": [DigestObject...]}
 * (type 1/6 blog post, 2 notification, 3 Facebook post, 4 calendar event, 5 channel message; "epoch"
 * in seconds), as a JSON array, newest first. The request must carry the signature the app makes
 * (hash and time, both present); like the API gateway, a request without an x-api-key is refused.
 */
class DigestService(private val content: Content) : Service {

    override fun accepts(request: Request) =
        request.host == HOST && request.method == "GET" && request.path.startsWith(PATH)

    override fun handle(request: Request): Response {
        request.refusedWithoutKey()?.let { return it }
        if (request.query["hash"].isNullOrEmpty() || request.query["time"]?.toLongOrNull() == null)
            return Response.json(401, """{"message":"Missing signature"}""")
        val parts = request.path.removePrefix(PATH).trim('/').split('/')
        val appID = parts[0]
        val eid = parts.getOrNull(1)
        if (!isAppID(appID) || eid == null || !isAppID(eid))
            return Response.json(400, """{"message":"Missing appID or eid"}""")
        val digest = content.text("apps/$appID/digest/$eid.json")?.let { Json.parseObject(it) }
            ?: return Response.json(404, """{"message":${Json.quote("No digest $eid for $appID")}}""")
        val items = (digest["items"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
        return Response.json(200, Json.write(items.sortedByDescending { (it["epoch"] as? Number)?.toLong() ?: 0L }))
    }

    companion object {
        const val HOST = "api.appcontent.example"
        private const val PATH = "/dynamic/digest/"
    }
}
