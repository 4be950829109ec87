/*
 * Turns a JSON feed into Trip objects on a background AsyncTask that BaseParser provides. The
 * companion parse builds a parser and runs it on the shared thread pool. BaseParser then calls the
 * instance parse with the feed and passes the resulting Vector to the onPostExecute delegate.
 */
package com.norvario.core.features.tagalong

import android.os.AsyncTask
import android.util.Log
import com.norvario.core.base.BaseParser
import com.norvario.core.transactions.Delegate
import com.norvario.core.transactions.ReturnDelegate
import java.util.ArrayList
import java.util.Date
import java.util.Vector
import org.json.JSONObject

class TagAlongParser : BaseParser<Trip> {
    val TAG = "TagAlong"
    /**
     * Private, so instances come only from the companion parse.
     */
    private constructor(onPreExecute : Delegate?, doInBackground: Delegate?, onPostExecute: ReturnDelegate<Vector<Trip>>?, feed: String) : super(onPreExecute, doInBackground, onPostExecute, feed)

    /**
     * Returns at most one Trip; if anything fails, the error is logged and the vector is returned
     * empty.
     */
    override fun parse(feed: String): Vector<Trip> {
        val ret: Vector<Trip> = Vector()
        try {
            val jsonString = getSourceString(feed)
                val jsonRoot = JSONObject(jsonString)
                // The outer "session" object holds an inner "session" object with the times, ID
                // and closed flag, plus a "points" array.
                val array = jsonRoot.getJSONObject("session")


                val sessionTimes = array.getJSONObject("session")

                // Converts seconds to milliseconds, so 1500 becomes 1,500,000.
                val start = Date(sessionTimes.getLong("started") * 1000)
                // java.sql.Time's toString gives only hh:mm:ss, while start's Date.toString gives
                // the full date and time.
                val ends = java.sql.Time(sessionTimes.getLong("ends") * 1000)
                val id = sessionTimes.getString("id")
                val points = array.getJSONArray("points")
                val closed = sessionTimes.getBoolean("closed")
                val pins : MutableList<DroppedPin> = ArrayList()

                for (i in 0 until points.length()) {
                    val point = points.getJSONObject(i)
                    // Each point becomes a DroppedPin; a point missing latitude, longitude,
                    // timestamp or battery makes the whole parse fail.
                    pins.add(DroppedPin(point.getDouble("latitude"), point.getDouble("longitude"), Date(point.getLong("timestamp") * 1000), point.getInt("battery")))
                }
                    ret.add(Trip(start.toString(), ends.toString(), id, pins, closed))
        } catch(e: Exception) {
            Log.d(TAG, "parse error: ${e.message}")
        }
        return ret
    }

    companion object{
        fun parse(onPreExecute: Delegate?, doInBackground: Delegate?, onPostExecute: ReturnDelegate<Vector<Trip>>, feed: String) {
            // Runs on the thread pool executor, so several parses can run at the same time.
            TagAlongParser(onPreExecute, doInBackground, onPostExecute, feed).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }
}
