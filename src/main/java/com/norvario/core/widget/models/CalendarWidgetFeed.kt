/*
 * Holds the calendar widget's settings as Moshi reads them. getTranslationObject hands the
 * per-language copies to WidgetPayload code, which picks the entry for the current language.
 */
package com.norvario.core.widget.models

import com.norvario.core.models.WidgetPayload
import com.squareup.moshi.Json

import java.io.Serializable

/**
 * [CalendarWidgetFeed] is the payload of the calendar widget.
 *
 * @property url the calendar feed (a JSON list of events) shown in the widget and opened on tap.
 * @property translation the same payload per language code.
 */
data class CalendarWidgetFeed (
    @Json(name="url" ) val url : String?,
    @Json(name="translation" ) val translation : Map<String,CalendarWidgetFeed>?
): Serializable, WidgetPayload {

    override fun getTranslationObject(): Map<String, Any?>? {
        return translation
    }
}
