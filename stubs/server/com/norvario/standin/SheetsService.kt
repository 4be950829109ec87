package com.norvario.standin

/**
 * The sheet API that the booth tracker appends its visits to (BoothTrackerFragment.submitVisitedBooths):
 *   POST sheets.api.example /prod/append?spreadsheetId=<id>, a JSON object (the profile and each booth's visited flag)
 * appended as one row to the sheet, which the content declares as sheets/<id>.json; each row is kept as a JSON
 * line in sheets/<id>.jsonl under the data folder, and the answer tells the row's number. Needs an x-api-key
 * header; an unknown sheet is 404.
 */
class SheetsService(private val content: Content) : Service {

    override fun accepts(request: Request) = request.host == HOST && request.method == "POST" && request.path == "/prod/append"

    override fun handle(request: Request): Response {
        request.refusedWithoutKey()?.let { return it }
        val sheet = request.query["spreadsheetId"].orEmpty()
        if (!isAppID(sheet) || content.file("sheets/$sheet.json") == null)
            return Response.json(404, """{"message":${Json.quote("No spreadsheet $sheet")}}""")
        val row = Json.parseObject(request.body) ?: return Response.json(400, """{"message":"Body is no JSON object"}""")
        return Response.json(200, Json.write(mapOf("spreadsheetId" to sheet, "updatedRows" to 1, "row" to content.keep("sheets/$sheet", row))))
    }

    companion object {
        const val HOST = "sheets.api.example"
    }
}
