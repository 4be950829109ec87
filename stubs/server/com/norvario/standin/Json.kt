package com.norvario.standin

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/** The little JSON the services need, through Moshi (on the class path with the app). */
object Json {
    private val moshi = Moshi.Builder().build()
    private val mapAdapter = moshi.adapter<Map<String, Any?>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
    )
    private val anyAdapter = moshi.adapter(Any::class.java)

    /** A JSON object's members (nested objects as maps, arrays as lists); null when the text is no object. */
    fun parseObject(text: String): Map<String, Any?>? =
        try { mapAdapter.fromJson(text) } catch (e: Exception) { null }

    /** Any value as JSON text. */
    fun write(value: Any?): String = anyAdapter.toJson(value)

    fun quote(text: String?): String = if (text == null) "null" else write(text)
}
