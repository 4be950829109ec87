package com.norvario.core.widget.models

import com.norvario.core.models.WidgetPayload
import com.squareup.moshi.Json

import java.io.Serializable

/**
 * [WhereAmIWidgetFeed] is the payload of the "where am I" widget.
 *
 * @property title the heading above the address; "Where Am I?" when missing.
 * @property bgHex the background colour.
 * @property textHex the colour of the heading, address and coordinates.
 * @property translation the same payload per language code.
 */
data class WhereAmIWidgetFeed (
    @Json(name="title" ) val title : String?,
    @Json(name="bgHex" ) val bgHex : String?,
    @Json(name="textHex" ) val textHex : String?,
    @Json(name="translation" ) val translation : Map<String,WhereAmIWidgetFeed>?
): Serializable, WidgetPayload {

    override fun getTranslationObject(): Map<String, Any?>? {
        return translation
    }
}
