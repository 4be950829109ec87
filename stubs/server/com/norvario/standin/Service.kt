package com.norvario.standin

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/** One service of the stand-in server: the hosts and paths it answers, and how. */
interface Service {
    fun accepts(request: Request): Boolean
    fun handle(request: Request): Response
}

class Request(
    val method: String,
    /** Host header without the port. */
    val host: String,
    /** Decoded path, e.g. "/prod/manifest". */
    val path: String,
    /** Decoded query parameters (first value of each name). */
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: String,
    /** The query as sent, undecoded. */
    val rawQuery: String = ""
) {
    /** Every value of the query parameter [name], in order (a repeated parameter). */
    fun queryAll(name: String): List<String> = rawQuery.split('&').filter { it.isNotEmpty() }
        .filter { URLDecoder.decode(it.substringBefore('='), StandardCharsets.UTF_8) == name }
        .map { URLDecoder.decode(if ('=' in it) it.substringAfter('=') else "", StandardCharsets.UTF_8) }

    /** Like the API gateway in front of the real APIs: 403 without an x-api-key header, else null. */
    fun refusedWithoutKey(): Response? =
        if (headers["x-api-key"].isNullOrEmpty()) Response.json(403, """{"message":"Forbidden"}""") else null

    /** The body as application/x-www-form-urlencoded pairs. */
    fun form(): Map<String, String> = parsePairs(body)

    companion object {
        fun from(exchange: HttpExchange): Request {
            val headers = exchange.requestHeaders.entries.associate { (k, v) -> k.lowercase() to (v.firstOrNull() ?: "") }
            val host = (headers["host"] ?: "").substringBefore(':').lowercase()
            val uri = exchange.requestURI
            val body = exchange.requestBody.use { String(it.readBytes(), StandardCharsets.UTF_8) }
            return Request(exchange.requestMethod.uppercase(), host, uri.path ?: "/", parsePairs(uri.rawQuery ?: ""), headers, body, uri.rawQuery ?: "")
        }

        fun parsePairs(text: String): Map<String, String> {
            val out = LinkedHashMap<String, String>()
            for (part in text.split('&')) {
                if (part.isEmpty()) continue
                val k = URLDecoder.decode(part.substringBefore('='), StandardCharsets.UTF_8)
                val v = URLDecoder.decode(if ('=' in part) part.substringAfter('=') else "", StandardCharsets.UTF_8)
                out.putIfAbsent(k, v)
            }
            return out
        }
    }
}

/** An app id that names one folder of the content: not empty, no path. */
fun isAppID(id: String?): Boolean = !id.isNullOrEmpty() && '/' !in id && !id.startsWith(".")

class Response(
    val status: Int,
    val body: ByteArray,
    val contentType: String,
    val headers: Map<String, String> = emptyMap()
) {
    companion object {
        fun json(status: Int, json: String) = Response(status, json.toByteArray(StandardCharsets.UTF_8), "application/json; charset=utf-8")
        fun text(status: Int, text: String) = Response(status, text.toByteArray(StandardCharsets.UTF_8), "text/plain; charset=utf-8")
    }
}
