/*
 * Fetches the consolidated blog feed on a NetworkCoordinator background task and turns every entry
 * into an OCVItem. parse runs download and the Moshi parse in the first delegate, keeps the
 * outcome in two captured locals and reports it through the second delegate. download streams the
 * body while sending percent progress.
 */
package com.norvario.core.manifest

import com.norvario.core.base.coordinators.NetworkCoordinator
import com.norvario.core.error.OCVLog
import com.norvario.core.models.AnyBlogExtraMoshiAdapter
import com.norvario.core.models.BlogFeed
import com.norvario.core.models.OCVItem
import com.norvario.core.transactions.Delegate
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.transactions.ValueDelegate
import com.norvario.core.utility.StringArrayListMoshiAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Vector

/**
 * Downloads the app's consolidated content (every blog entry of the app in one blog feed, JSON
 * `{"entries":[...]}`) for the main-screen search, reporting the download progress in percent.
 */
object ConsolidatedParser {

    /**
     * Downloads and parses [url] off the main thread; [progress] gets 0..100 while the body is read
     * (only when the server sends a length), [delegate] gets the entries as items on the main
     * thread, or an error message.
     */
    fun parse(delegate: ReturnDelegate<Vector<OCVItem>>, url: String, progress: ValueDelegate<Int>) {
        // Exactly one of these is set by the background delegate; the completion delegate reads
        // them after it.
        var items: Vector<OCVItem>? = null
        var failure: String? = null
        NetworkCoordinator.getInstance().runAsync(null, Delegate {
            try {
                val body = download(url, progress)
                val moshi = Moshi.Builder()
                    .add(AnyBlogExtraMoshiAdapter())
                    .add(StringArrayListMoshiAdapter())
                    .add(KotlinJsonAdapterFactory())
                    .build()
                // The adapters handle the feed's blog extras and string lists; a body of JSON null
                // makes the !! throw, which ends in the error path.
                val feed = moshi.adapter(BlogFeed::class.java).fromJson(body)!!
                val result = Vector<OCVItem>()
                feed.entries.forEach { result.add(OCVItem(it)) }
                items = result
            } catch (e: Exception) {
                OCVLog.e("OCV - Parse Error", "Consolidated download failed: " + e.message)
                // An exception without a message still yields a non-empty error text.
                failure = e.message ?: "Consolidated download failed"
            }
        }, Delegate {
            val result = items
            if (result != null) delegate.receive(result) else delegate.error(failure ?: "No Response")
        })
    }

    private fun download(url: String, progress: ValueDelegate<Int>): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // A non-2xx status is thrown as e.g. "HTTP 404", which becomes the error message.
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException("HTTP " + connection.responseCode)
            }
            // contentLengthLong is -1 when the length is unknown, and then no progress is sent.
            val length = connection.contentLengthLong
            val out = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(8192)
                var total = 0L
                var lastPercent = -1
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    total += read
                    if (length > 0) {
                        // Example: 8192 of 40960 bytes gives 20; progress is sent only when the
                        // percent changes.
                        val percent = (total * 100 / length).toInt()
                        if (percent != lastPercent) {
                            lastPercent = percent
                            progress.execute(percent)
                        }
                    }
                }
            }
            return out.toString("UTF-8")
        } finally {
            // disconnect runs on success and on failure.
            connection.disconnect()
        }
    }
}
