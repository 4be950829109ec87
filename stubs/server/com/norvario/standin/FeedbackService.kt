package com.norvario.standin

import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/**
 * The feedback form of the vendor's API (Settings' Send App Diagnostic Report, APICoordinator.submitFeedback):
 * POST /apps/feedback?appID&hash&time on whichever host the caller names, a form of formFields[<name>] and
 * deviceInfo[<name>] pairs whose names and values come URL-encoded once more. A report without an email or
 * a message is refused (400); each one taken is appended, as one JSON line, to
 * <data>/feedback/<appID>.jsonl, and answered with the number of reports the app has.
 */
class FeedbackService(private val content: Content) : Service {

    override fun accepts(request: Request) =
        request.method == "POST" && request.path.trimEnd('/') == "/apps/feedback"

    override fun handle(request: Request): Response {
        val appID = request.query["appID"].orEmpty()
        if (!isAppID(appID)) return Response.json(400, """{"message":"Missing appID"}""")
        val fields = request.form().entries.associate { (k, v) -> decode(k) to decode(v) }
        if (fields["formFields[Email]"].isNullOrBlank() || fields["formFields[Feedback]"].isNullOrBlank())
            return Response.json(400, """{"message":"Email and feedback are required"}""")
        val count = content.keep("feedback/$appID", fields)
        return Response.json(200, """{"message":"Feedback received","count":$count}""")
    }

    private fun decode(text: String) = URLDecoder.decode(text, StandardCharsets.UTF_8)
}
