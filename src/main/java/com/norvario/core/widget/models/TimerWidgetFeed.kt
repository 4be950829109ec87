/*
 * Holds the countdown widget's settings. event and completionText fall back to "" when the JSON
 * omits them, while the date and the feature stay nullable. getTranslationObject exposes the
 * per-language partial copies, whose non-null fields WidgetPayload code can lay over the payload.
 */
package com.norvario.core.widget.models

import com.norvario.core.models.WidgetPayload
import com.squareup.moshi.Json

import java.io.Serializable

/**
 * [TimerWidgetFeed] is the payload of the countdown widget.
 *
 * @property event the name of the event counted down to.
 * @property dateSeconds the moment of the event, in epoch seconds.
 * @property completionText shown in place of the clock once the date is reached.
 * @property featureID the manifest feature opened on tap.
 * @property translation the same payload per language code.
 */
data class TimerWidgetFeed (
    @Json(name="event" ) val event : String = "",
    @Json(name="date" ) val dateSeconds : Long?,
    @Json(name="completionText" ) val completionText : String = "",
    @Json(name="featureID" ) val featureID : String?,
    @Json(name="translation" ) val translation : Map<String,TimerWidgetFeed>?
): Serializable, WidgetPayload {

    /**
     * The event's epoch seconds (0 when the payload has none). It is read through [dateSeconds]
     * so that a translation entry without a date leaves it null, and the translation copy, which
     * skips null fields, keeps the payload's own date.
     */
    val date: Long get() = dateSeconds ?: 0

    override fun getTranslationObject(): Map<String, Any?>? {
        return translation
    }
}
