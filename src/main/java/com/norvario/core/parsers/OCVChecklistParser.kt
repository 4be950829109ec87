/*
 * Reads a checklist feed through BaseParser's AsyncTask flow and decodes it with Moshi into the
 * wrapped Internal<ChecklistFeed> shape. It then flattens the sections into a single list of
 * header and item rows. The companion starts the parse on the AsyncTask thread pool.
 */
package com.norvario.core.parsers

import android.os.AsyncTask
import com.norvario.core.base.BaseParser
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.error.OCVLog
import com.norvario.core.models.ChecklistFeed
import com.norvario.core.models.ChecklistItem
import com.norvario.core.transactions.Delegate
import com.norvario.core.transactions.ReturnDelegate
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.Vector

/**
 * Reads a checklist feed (`{"data":{"sections":[{"title", "items"}]}}`) into rows: a header row
 * per section followed by its unchecked items. An unreadable feed gives no rows.
 */
class OCVChecklistParser(onPreExecute: Delegate?, doInBackground: Delegate?, onPostExecute: ReturnDelegate<Vector<ChecklistItem>>, feed: String) : BaseParser<ChecklistItem>(onPreExecute, doInBackground, onPostExecute, feed) {

    override fun parse(feed: String?): Vector<ChecklistItem> {
        val returnVal = Vector<ChecklistItem>()
        try {
            val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            // Internal is a generic type nested in APICoordinator, so its parameterized type needs
            // the owner as well. Here it describes Internal<ChecklistFeed>.
            val type = Types.newParameterizedTypeWithOwner(APICoordinator::class.java, APICoordinator.Internal::class.java, ChecklistFeed::class.java)
            // The whole feed is decoded before any row is added, so any decoding failure leaves
            // the result empty. That includes a JSON null that trips the !!.
            val sections = moshi.adapter<APICoordinator.Internal<ChecklistFeed>>(type).fromJson(getSourceString(feed))!!.data.sections
            // A section without a title gets an empty header, and a section without items still
            // gets its header. For example, {title "Kit", items [a, b]} gives the rows HEADER
            // "Kit", ITEM a, ITEM b.
            sections?.forEach { section ->
                returnVal.add(ChecklistItem(section.title ?: "", ChecklistItem.HEADER))
                section.items?.forEach { returnVal.add(ChecklistItem(it, ChecklistItem.ITEM)) }
            }
        } catch (e: Exception) {
            OCVLog.e("OCV - Parse Error", "Checklist feed could not be read: " + e.message)
        }
        return returnVal
    }

    companion object {
        fun parse(delegate: ReturnDelegate<Vector<ChecklistItem>>, feed: String) {
            // Parses run on the thread pool rather than AsyncTask's serial executor.
            OCVChecklistParser(null, null, delegate, feed).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }
}
