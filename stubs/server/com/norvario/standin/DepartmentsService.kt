package com.norvario.standin

/**
 * The all in one department list (AllInOneViewModel.download):
 *   GET app.api.appvendor.example /prod/allinone/departments/<appID>
 * answers the app's apps/<appID>/departments.json, {"data":{"departments":[{"id","title","subtitle",
 * "image","lat","long","accessCode"}]}}; each department's id is the key of its all in one manifest
 * (apps/<appID>/allinone/<id>.json, served by [ManifestService]). Like the manifest API, a request
 * without an x-api-key header is refused.
 */
class DepartmentsService(private val content: Content) : Service {

    override fun accepts(request: Request) =
        request.host == ManifestService.HOST && request.method == "GET" && request.path.startsWith(PATH)

    override fun handle(request: Request): Response {
        request.refusedWithoutKey()?.let { return it }
        val appID = request.path.removePrefix(PATH).trim('/')
        if (!isAppID(appID))
            return Response.json(400, """{"message":"Missing appID"}""")
        val list = content.text("apps/$appID/departments.json")
            ?: return Response.json(404, """{"message":${Json.quote("No departments for $appID")}}""")
        return Response.json(200, list)
    }

    companion object {
        private const val PATH = "/prod/allinone/departments/"
    }
}
