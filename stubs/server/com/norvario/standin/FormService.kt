package com.norvario.standin


/**
 * The form APIs that FormFragment posts to, each submission kept as one JSON line under the content's data folder:
 * - POST https://api.formhost.example/forms/submit/<appID>/<formID>?appID=…&hash=…&time=… (url-encoded answers,
 *   images[]): checked against the app's form feed apps/<appID>/public/form_<formID>.json (each field whose optional
 *   is not 1 answered, each email field (type 0, subtype 1) an address); answers {"result":"success",
 *   "submissionId":"<FORMID>-<n>","successDescription":…} (the form feed's successDescription, else a plain one), or
 *   400 {"result":"error","message":…}.
 * - POST https://tickets.formhost.example/dev/Submit (x-api-key; JSON answers): opens ticket <n>, answered as text.
 * - POST https://sheets.formhost.example/prod/append?sheetName=…&spreadsheetId=… (x-api-key; a JSON row): appends the
 *   row to that sheet, answers {"spreadsheetId":…,"updatedRows":1,"rows":<rows now>}.
 */
class FormService(private val content: Content) : Service {

    override fun accepts(request: Request) = request.method == "POST" && request.host.endsWith("formhost.example")

    override fun handle(request: Request): Response = when {
        request.path.startsWith(SUBMIT) -> submit(request)
        request.path == "/dev/Submit" -> request.refusedWithoutKey() ?: ticket(request)
        request.path == "/prod/append" -> request.refusedWithoutKey() ?: append(request)
        else -> Response.json(404, """{"message":"Not Found"}""")
    }

    private fun submit(request: Request): Response {
        val appID = request.path.removePrefix(SUBMIT).substringBefore('/')
        val formID = request.path.removePrefix(SUBMIT).substringAfter('/', "")
        val form = (if (isAppID(appID) && isAppID(formID)) content.text("apps/$appID/public/form_$formID.json")?.let { Json.parseObject(it) } else null)
            ?: return error(404, "No form $formID")
        val answers = request.form()
        for (field in fields(form)) {
            val id = field["fieldID"]?.toString() ?: continue
            val answer = answers[id].orEmpty().trim()
            if (number(field["optional"], 1) != 1 && answer.isEmpty())
                return error(400, "${field["title"]} is required")
            if (number(field["type"], 0) == 0 && number(field["subtype"], 0) == 1 && answer.isNotEmpty() && !EMAIL.matches(answer))
                return error(400, "${field["title"]} is not an email address")
        }
        val count = content.keep("forms/$appID/$formID", answers)
        val description = form["successDescription"]?.toString() ?: "Your ${form["title"] ?: "form"} was received."
        return Response.json(200, Json.write(mapOf("result" to "success", "submissionId" to "${formID.uppercase()}-$count",
            "successDescription" to description)))
    }

    private fun ticket(request: Request): Response {
        val answers = Json.parseObject(request.body)?.filterValues { !it?.toString().isNullOrBlank() }
        if (answers.isNullOrEmpty()) return Response.text(400, "The ticket has no answers")
        return Response.text(200, "Ticket #${content.keep("tickets", answers)} opened")
    }

    private fun append(request: Request): Response {
        val sheet = request.query["spreadsheetId"].orEmpty()
        val row = Json.parseObject(request.body)
        if (!isAppID(sheet) || row == null) return Response.json(400, """{"message":"spreadsheetId and a JSON row are needed"}""")
        return Response.json(200, Json.write(mapOf("spreadsheetId" to sheet, "updatedRows" to 1, "rows" to content.keep("sheets/$sheet", row))))
    }

    @Suppress("UNCHECKED_CAST")
    private fun fields(form: Map<String, Any?>): List<Map<String, Any?>> =
        (form["sections"] as? List<Map<String, Any?>>).orEmpty().flatMap { (it["fields"] as? List<Map<String, Any?>>).orEmpty() }

    private fun number(value: Any?, default: Int) = (value as? Number)?.toInt() ?: value?.toString()?.toIntOrNull() ?: default

    private fun error(status: Int, message: String) =
        Response.json(status, Json.write(mapOf("result" to "error", "message" to message)))

    companion object {
        private const val SUBMIT = "/forms/submit/"
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
    }
}
