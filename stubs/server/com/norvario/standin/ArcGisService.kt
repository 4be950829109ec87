package com.norvario.standin

/**
 * The hurricane widget API (ArcGisWidget), each a GET with ?latitude&longitude and an x-api-key:
 *   widget-api.example /prod/cone        {"results": {"coneValue": 3|5|null}}  the forecast cone the point is in
 *   widget-api.example /prod/evacZone    {"results": {"evacZone", "address"}}  the evacuation zone the point is in
 *   widget-api.example /prod/evacStatus  {"results": {"evacStatus": {"a".."e", "mobileHome": Yes|No|Partial}}}
 * from the content's widget-api/areas.json: {"cones": [{"coneValue", "box"}], "zones": [{"evacZone",
 * "address", "box"}], "evacStatus": {...}}, each box [south, west, north, east]; the first area whose box
 * holds the point answers (a point in none: null values). A missing or unreadable position is a 400.
 */
class ArcGisService(private val content: Content) : Service {

    override fun accepts(request: Request) = request.host == HOST && request.method == "GET"

    override fun handle(request: Request): Response {
        request.refusedWithoutKey()?.let { return it }
        val lat = request.query["latitude"]?.toDoubleOrNull()
        val lon = request.query["longitude"]?.toDoubleOrNull()
        if (lat == null || lon == null) return Response.json(400, """{"message":"latitude and longitude are required"}""")
        val areas = content.text("widget-api/areas.json")?.let { Json.parseObject(it) }
            ?: return Response.json(500, """{"message":"No areas"}""")

        fun at(key: String): Map<*, *>? = (areas[key] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().firstOrNull { area ->
            val box = (area["box"] as? List<*>)?.map { (it as Number).toDouble() } ?: return@firstOrNull false
            lat in box[0]..box[2] && lon in box[1]..box[3]
        }

        val results: Map<String, Any?> = when (request.path.trimEnd('/')) {
            "/prod/cone" -> mapOf("coneValue" to (at("cones")?.get("coneValue") as? Number)?.toInt())
            "/prod/evacZone" -> at("zones").let { mapOf("evacZone" to it?.get("evacZone"), "address" to it?.get("address")) }
            "/prod/evacStatus" -> mapOf("evacStatus" to areas["evacStatus"])
            else -> return Response.json(404, """{"message":"Not Found"}""")
        }
        return Response.json(200, Json.write(mapOf("results" to results)))
    }

    companion object {
        const val HOST = "widget-api.example"
    }
}
