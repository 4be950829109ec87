package com.norvario.standin

/**
 * The PIN check (ManifestActivity "pinID" login, PinProtectedFeatureViewModel, SettingsFragment's
 * hidden page): POST https://api.vendor.example/apps/pin/check/<pin>/<pinID>?appID=…&hash=…&time=…
 * (APICoordinator.POST(header, route, …) joins the two strings), on whichever host the caller names. The pin
 * and pinID may come in the body instead ("<pin>/<pinID>"). Answers "PIN verified" when the app's
 * apps/<appID>/pins.json gives that pin for that pinID, else 401.
 */
class PinService(private val content: Content) : Service {

    override fun accepts(request: Request) =
        request.method == "POST" && request.path.startsWith(PATH)

    override fun handle(request: Request): Response {
        val appID = request.query["appID"].orEmpty()
        val rest = request.path.removePrefix(PATH).trim('/').ifEmpty { request.body.trim().trim('/') }
        if (appID.isEmpty() || '/' in appID || '/' !in rest)
            return Response.text(400, "Missing appID, pin or pinID")
        val pin = rest.substringBeforeLast('/')
        val pinID = rest.substringAfterLast('/')
        val pins = content.text("apps/$appID/pins.json")?.let { Json.parseObject(it) } ?: emptyMap()
        val expected = pins[pinID]?.toString()
        return if (expected != null && expected == pin)
            Response.text(200, "PIN verified")
        else
            Response.text(401, "PIN not verified")
    }

    companion object {
        private const val PATH = "/apps/pin/check/"
    }
}
