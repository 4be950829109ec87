/*
 * Writes usage events as single log lines through OCVLog.i rather than to any store. Each public
 * method formats its detail and goes through record, which appends the current All-In-One menu.
 * openFeature and closeFeature share the openedAt map, so a close can report how long its feature
 * was open.
 */
package com.norvario.core.utility

import android.content.Context
import com.norvario.core.error.OCVLog

/**
 * Records the app's usage events: app opens, the first open of the app and of an All-In-One
 * menu, features opened and closed, and language changes. Each event is written to the log
 * under [TAG] as `event|detail`, stamped with the All-In-One menu the user is in ([aIOMenu]);
 * a closed feature also carries how long it stayed open.
 *
 * The callers decide when an event applies (e.g. ManifestActivity sends [initialAppOpen] only
 * while its "Analytics/FirstOpen" cache flag is unset, ManifestParser sends
 * [initialAppOpenAIO] only while "AIOAnalytics/<key>" is unset).
 */
object AnalyticsManager {

    const val TAG = "OCV - Analytics"

    /** Key of the All-In-One menu the user entered last; null outside an All-In-One app. */
    @JvmStatic
    var aIOMenu: String? = null

    /** When each feature that is open now was opened (ms), by analytics name. */
    private val openedAt = HashMap<String, Long>()

    @JvmStatic
    fun openApp(context: Context, version: String) {
        record("openApp", "${context.packageName}|$version")
    }

    @JvmStatic
    fun initialAppOpen(context: Context, version: String) {
        record("initialAppOpen", "${context.packageName}|$version")
    }

    @JvmStatic
    fun initialAppOpenAIO(context: Context, version: String, key: String?, favoritesCount: Int) {
        // A null key appears as "null" in the logged line.
        record("initialAppOpenAIO", "${context.packageName}|$version|$key|favorites=$favoritesCount")
    }

    @JvmStatic
    fun openFeature(name: String?) {
        // A null or empty name is ignored, and nothing is logged or timed.
        if (name.isNullOrEmpty()) return
        // Reopening a feature that is already open overwrites its time, so the duration counts
        // from the latest open.
        synchronized(openedAt) { openedAt[name] = System.currentTimeMillis() }
        record("openFeature", name)
    }

    @JvmStatic
    fun closeFeature(name: String) {
        // The map is locked for each access, so opens and closes from different threads don't
        // clash. Removing the entry means a second close reports no duration.
        val opened = synchronized(openedAt) { openedAt.remove(name) }
        // A feature opened at 1000 ms and closed at 4500 ms gives "Map|3500ms". A close without a
        // matching open logs only the name.
        val detail = if (opened != null) "$name|${System.currentTimeMillis() - opened}ms" else name
        record("closeFeature", detail)
    }

    @JvmStatic
    fun openLang(languageCode: String) {
        record("openLang", languageCode)
    }

    private fun record(event: String, detail: String) {
        // aIOMenu is read once so the check and the text use the same value. For example,
        // openLang("es") with menu "k" logs "openLang|es|aio=k".
        val menu = aIOMenu
        OCVLog.i(TAG, if (menu.isNullOrEmpty()) "$event|$detail" else "$event|$detail|aio=$menu")
    }
}
