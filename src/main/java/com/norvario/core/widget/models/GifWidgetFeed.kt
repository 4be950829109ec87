/*
 * Holds the gif widget's settings as Moshi reads them. getTranslationObject exposes the
 * per-language copies to WidgetPayload code.
 */
package com.norvario.core.widget.models

import com.norvario.core.models.WidgetPayload
import com.squareup.moshi.Json

import java.io.Serializable

/**
 * [GifWidgetFeed] is the payload of the gif widget.
 *
 * @property url the address of the animated gif to play.
 * @property translation the same payload per language code.
 */
data class GifWidgetFeed (
    @Json(name="url" ) val url : String?,
    @Json(name="translation" ) val translation : Map<String,GifWidgetFeed>?
): Serializable, WidgetPayload {

    override fun getTranslationObject(): Map<String, Any?>? {
        return translation
    }
}
