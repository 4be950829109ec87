/*
 * Holds the news blog widget's settings as Moshi reads them. Both fields may be null when omitted.
 * getTranslationObject exposes the per-language copies for WidgetPayload code to overlay.
 */
package com.norvario.core.widget.models

import com.norvario.core.models.WidgetPayload
import com.squareup.moshi.Json

import java.io.Serializable

/**
 * [NewsBlogWidgetFeed] is the payload of the news blog widget.
 *
 * @property featureID the manifest blog feature whose newest entries are listed; a tap opens it.
 * @property title the heading above the entries; the feature's title when missing.
 * @property translation the same payload per language code.
 */
data class NewsBlogWidgetFeed (
    @Json(name="featureID" ) val featureID : String?,
    @Json(name="title" ) val title : String?,
    @Json(name="translation" ) val translation : Map<String,NewsBlogWidgetFeed>?
): Serializable, WidgetPayload {

    override fun getTranslationObject(): Map<String, Any?>? {
        return translation
    }
}
