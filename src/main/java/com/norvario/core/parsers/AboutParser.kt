/*
 * Parses the about page feed into a one-item vector, and its companion starts that parse on a
 * background executor. parse() builds a Moshi reader for the nested generic wrapper, unwraps data
 * and wraps it in an OCVItem, while the companion builds the feed address from the app ID.
 */
package com.norvario.core.parsers

import android.os.AsyncTask
import com.norvario.core.base.BaseParser
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.error.OCVLog
import com.norvario.core.models.AnyBlogExtraMoshiAdapter
import com.norvario.core.models.BlogItem
import com.norvario.core.models.OCVItem
import com.norvario.core.transactions.Delegate
import com.norvario.core.transactions.ReturnDelegate
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.Vector

/**
 * Reads the app's about page (a page feed, `{"data":{title, content, ...}}`, at
 * .../apps/<appID>/public/about.json) into one item; an unreadable feed gives no items.
 */
class AboutParser(onPreExecute: Delegate?, doInBackground: Delegate?, onPostExecute: ReturnDelegate<Vector<OCVItem>>, feed: String) : BaseParser<OCVItem>(onPreExecute, doInBackground, onPostExecute, feed) {

    override fun parse(feed: String?): Vector<OCVItem> {
        val returnVal = Vector<OCVItem>()
        try {
            // Moshi tries adapters in the order they were added, so the blog extra adapter takes
            // precedence over the reflective Kotlin factory.
            val moshi = Moshi.Builder().add(AnyBlogExtraMoshiAdapter()).add(KotlinJsonAdapterFactory()).build()
            val type = Types.newParameterizedTypeWithOwner(APICoordinator::class.java, APICoordinator.Internal::class.java, BlogItem::class.java)
            // A JSON null body makes !! throw, and the catch turns that into the empty result like
            // any other failure.
            val page = moshi.adapter<APICoordinator.Internal<BlogItem>>(type).fromJson(getSourceString(feed))!!.data
            returnVal.add(OCVItem(page))
        } catch (e: Exception) {
            OCVLog.e("OCV - Parse Error", "About page could not be read: " + e.message)
        }
        return returnVal
    }

    companion object {
        fun parse(delegate: ReturnDelegate<Vector<OCVItem>>) {
            val url = "https://cdn.appvendor.example/apps/" + APICoordinator.getInstance().appID + "/public/about.json"
            // executeOnExecutor with the thread pool lets this task run alongside other AsyncTasks
            // instead of queueing on the serial default; no pre or background hooks are set.
            AboutParser(null, null, delegate, url).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }
}
