package com.norvario.standin

/**
 * The charges API (ApprissVineDetailFragment.parseCharges): POST charges.api.example /charges/<entry id>
 * with JSON {siteID, agencyID, timeZone, chargeArray}; answers {"html":"<h3>Charges</h3><ul>…</ul>"}, each charge
 * code with its description from the content's vine/charges.json ({"<code>": "<description>"}), or {} when the
 * inmate has no charges. Needs an x-api-key header.
 */
class ChargesService(private val content: Content) : Service {

    override fun accepts(request: Request) = request.host == HOST && request.method == "POST" && request.path.startsWith("/charges/")

    override fun handle(request: Request): Response {
        request.refusedWithoutKey()?.let { return it }
        val posted = Json.parseObject(request.body) ?: return Response.json(400, """{"message":"Body is no JSON object"}""")
        val codes = (posted["chargeArray"] as? List<*>).orEmpty().map { it.toString() }
        if (codes.isEmpty()) return Response.json(200, "{}")
        val names = content.text("vine/charges.json")?.let { Json.parseObject(it) }.orEmpty()
        val items = codes.joinToString("") { code -> "<li><b>$code</b>" + (names[code]?.let { ": $it" } ?: "") + "</li>" }
        return Response.json(200, Json.write(mapOf("html" to "<h3>Charges</h3><ul>$items</ul>")))
    }

    companion object {
        const val HOST = "charges.api.example"
    }
}
