package com.norvario.standin

import java.util.UUID

/**
 * The developer accounts of the vendor's API (Settings' Developer Mode and developer rows), on whichever
 * host the caller names, signed like APICoordinator.POST (?appID&hash&time), form-encoded bodies:
 *   POST /apps/developer/login  email, pass  → {"token", "refresh"}, a fresh pair
 *   POST /apps/feature/version  email, pass, parseFeed, version, os, features[...] → {"status":200, "versions"}:
 *                               the latest versions of the app, kept in memory
 * Both check email and password against the content's developers.json ({"<email>": "<password>"});
 * a wrong or missing one is 401.
 */
class DeveloperService(private val content: Content) : Service {

    /** appID → the latest versions submitted. */
    val versions = HashMap<String, Map<String, String>>()

    override fun accepts(request: Request) =
        request.method == "POST" && request.path.trimEnd('/') in PATHS

    override fun handle(request: Request): Response {
        val form = request.form()
        val email = form["email"].orEmpty().trim().lowercase()
        val accounts = content.text("developers.json")?.let { Json.parseObject(it) } ?: emptyMap()
        if (email.isEmpty() || accounts[email] == null || accounts[email] != form["pass"])
            return Response.json(401, """{"message":"Invalid email or password"}""")
        return synchronized(this) {
            if (request.path.trimEnd('/') == LOGIN) {
                Response.json(200, """{"token":"${UUID.randomUUID()}","refresh":"${UUID.randomUUID()}"}""")
            } else {
                val appID = request.query["appID"].orEmpty()
                if (!isAppID(appID)) return Response.json(400, """{"message":"Missing appID"}""")
                versions[appID] = form - "pass"
                Response.json(200, """{"status":200,"versions":${Json.write(versions[appID])}}""")
            }
        }
    }

    companion object {
        private const val LOGIN = "/apps/developer/login"
        private val PATHS = setOf(LOGIN, "/apps/feature/version")
    }
}
