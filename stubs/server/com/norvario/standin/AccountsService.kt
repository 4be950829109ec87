package com.norvario.standin

/**
 * Stand-in for the utility accounts API (NexBillPayViewModel), GET accounts.service.example
 * /prod/accounts?clientID=<client>&accounts=<number>&accounts=<number>… with an x-api-key header:
 * each number asked for is looked up in the content's accounts/<clientID>.json ({"accounts":[…]});
 * the found accounts are answered in the order asked, the numbers not found under "invalidAccounts"
 * (the app refuses to add such a number). The device keeps its own list of numbers and sends it each
 * time; an unknown client is 404, a request without clientID 400, each with a "message".
 */
class AccountsService(private val content: Content) : Service {

    override fun accepts(request: Request) = request.host == HOST && request.path == PATH

    @Suppress("UNCHECKED_CAST")
    override fun handle(request: Request): Response {
        request.refusedWithoutKey()?.let { return it }
        if (request.method != "GET") return Response.json(405, """{"message":"Method not allowed"}""")
        val client = request.query["clientID"]
        if (!isAppID(client)) return Response.json(400, """{"message":"Missing clientID"}""")
        val known = content.text("accounts/$client.json")?.let { Json.parseObject(it) }?.get("accounts") as? List<Map<String, Any?>>
            ?: return Response.json(404, """{"message":${Json.quote("Unknown client $client")}}""")
        val asked = request.queryAll("accounts").map { it.trim() }.distinct()
        val found = asked.mapNotNull { id -> known.firstOrNull { it["accountID"] == id } }
        val invalid = asked.filter { id -> known.none { it["accountID"] == id } }
        return Response.json(200, Json.write(mapOf("accounts" to found, "invalidAccounts" to invalid)))
    }

    companion object {
        private const val HOST = "accounts.service.example"
        private const val PATH = "/prod/accounts"
    }
}
