/*
 * Decodes a form feed with Moshi and delivers the result as a Vector holding at most one Form. The
 * parsing runs off the main thread through BaseParser's AsyncTask machinery. The companion parse
 * builds a parser that has only the result delegate and starts it, and parse then reads the source
 * and decodes it. VectorJsonAdapterFactory lets the same Moshi instance read and write
 * Vector-typed properties by converting them to and from List.
 */
package com.norvario.core.parsers

import android.os.AsyncTask
import com.norvario.core.base.BaseParser
import com.norvario.core.error.OCVLog
import com.norvario.core.models.Form
import com.norvario.core.transactions.Delegate
import com.norvario.core.transactions.ReturnDelegate
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.Vector

/**
 * Reads a form feed (one form as a JSON object); the result vector holds that form, or nothing
 * when the feed cannot be read.
 */
class FormParser(onPreExecute: Delegate?, doInBackground: Delegate?, onPostExecute: ReturnDelegate<Vector<Form>>, feed: String) : BaseParser<Form>(onPreExecute, doInBackground, onPostExecute, feed) {

    override fun parse(feed: String?): Vector<Form> {
        val returnVal = Vector<Form>()
        try {
            // A fresh Moshi is built for each parse. VectorJsonAdapterFactory goes first because
            // Moshi asks added factories in order, and its built-in collection adapters cover
            // List, Collection and Set but not Vector.
            val moshi = Moshi.Builder()
                .add(VectorJsonAdapterFactory)
                .add(KotlinJsonAdapterFactory())
                .build()
            // A JSON null decodes to null, which leaves the vector empty, just as a decoding error
            // does.
            moshi.adapter(Form::class.java).fromJson(getSourceString(feed))?.let { returnVal.add(it) }
        } catch (e: Exception) {
            OCVLog.e("OCV - Parse Error", "Form feed could not be read: " + e.message)
        }
        return returnVal
    }

    companion object {
        fun parse(delegate: ReturnDelegate<Vector<Form>>, feed: String) {
            // THREAD_POOL_EXECUTOR lets several parses run at once instead of queuing on
            // AsyncTask's default serial executor.
            FormParser(null, null, delegate, feed).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }
}

/**
 * Reads and writes Vector<T> fields as JSON arrays, through the List<T> adapter.
 */
internal object VectorJsonAdapterFactory : JsonAdapter.Factory {
    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        // Declines annotated types and any type whose raw type is not exactly Vector, leaving them
        // to the other factories.
        if (annotations.isNotEmpty() || Types.getRawType(type) != Vector::class.java) return null
        // A raw Vector has no type argument, so its elements are decoded as Any.
        val element = if (type is ParameterizedType) type.actualTypeArguments[0] else Any::class.java
        val listAdapter = moshi.adapter<List<Any?>>(Types.newParameterizedType(List::class.java, element))
        // The adapter is wrapped in nullSafe, so a JSON null becomes a null Vector (and back)
        // without reaching the list adapter.
        return object : JsonAdapter<Vector<Any?>>() {
            override fun fromJson(reader: JsonReader): Vector<Any?>? =
                listAdapter.fromJson(reader)?.let { Vector(it) }

            override fun toJson(writer: JsonWriter, value: Vector<Any?>?) {
                listAdapter.toJson(writer, value)
            }
        }.nullSafe()
    }
}
