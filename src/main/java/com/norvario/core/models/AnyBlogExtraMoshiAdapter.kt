/*
 * Reads any JSON value into plain Kotlin values and unwraps strings that contain JSON. fromJson
 * reads the whole value, and parses it a second time only when it is a string whose trimmed text
 * starts with a brace or a bracket. toJson writes the value back unchanged.
 */
package com.norvario.core.models

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import okio.Buffer

/**
 * Moshi adapter for free-form (Any) values such as a blog entry's "extra". Feeds send the extra
 * either as a JSON object or as a string holding JSON; the string form is parsed too, so callers
 * always get maps and lists. Other strings and values are returned as they are.
 */
class AnyBlogExtraMoshiAdapter {
    @FromJson
    fun fromJson(reader: JsonReader): Any? {
        val value = reader.readJsonValue()
        if (value is String) {
            val text = value.trim()
            // A string such as " {\"featureID\":\"a\"}" becomes a map, while "hello" is never
            // parsed again.
            if (text.startsWith("{") || text.startsWith("[")) {
                try {
                    return JsonReader.of(Buffer().writeUtf8(text)).readJsonValue()
                } catch (e: Exception) {
                    // not JSON after all: keep the plain string
                }
            }
        }
        return value
    }

    @ToJson
    fun toJson(writer: JsonWriter, value: Any?) {
        writer.jsonValue(value)
    }
}
