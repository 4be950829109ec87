package com.norvario.standin

/**
 * The manifest API of app.api.appvendor.example (ManifestParser):
 *   POST /prod/manifest  {"appID", "platform", "version", "build"}  → the app's main manifest
 *   POST /prod/manifest  {"appID", "manifestKey"}                     → the sub-manifest of that key
 *   POST /prod/allinone  {"appID", "key", "platform", "featureSetVersion"} → the all-in-one manifest of that key
 * Each answers {"results":{"manifestKey":…, "query":{…, "key":…}, "manifest":<the file's JSON>}}.
 * Like the API gateway in front of the real one, a request without an x-api-key header is refused.
 */
class ManifestService(private val content: Content) : Service {

    override fun accepts(request: Request) =
        request.host == HOST && request.method == "POST" && request.path.trimEnd('/') in PATHS

    override fun handle(request: Request): Response {
        request.refusedWithoutKey()?.let { return it }
        val body = Json.parseObject(request.body)
            ?: return Response.json(400, """{"message":"Invalid request body"}""")
        val appID = (body["appID"] as? String).orEmpty()
        if (!isAppID(appID))
            return Response.json(400, """{"message":"Missing appID"}""")

        val allInOne = request.path.trimEnd('/') == "/prod/allinone"
        val key = ((if (allInOne) body["key"] else body["manifestKey"]) as? String).orEmpty()
        val path = when {
            allInOne -> "apps/$appID/allinone/$key.json"
            key.isEmpty() -> "apps/$appID/manifest.json"
            else -> "apps/$appID/manifests/$key.json"
        }
        if (allInOne && key.isEmpty())
            return Response.json(400, """{"message":"Missing key"}""")
        val manifest = (if ('/' in key) null else content.text(path))
            ?: return Response.json(404, """{"message":${Json.quote("No manifest for $appID${if (key.isEmpty()) "" else " / $key"}")}}""")

        val query = LinkedHashMap<String, Any?>(body)
        query["key"] = key.ifEmpty { null }
        val manifestKey = key.ifEmpty { appID }
        return Response.json(200, """{"results":{"manifestKey":${Json.quote(manifestKey)},"query":${Json.write(query)},"manifest":$manifest}}""")
    }

    companion object {
        const val HOST = "app.api.appvendor.example"
        private val PATHS = setOf("/prod/manifest", "/prod/allinone")
    }
}
