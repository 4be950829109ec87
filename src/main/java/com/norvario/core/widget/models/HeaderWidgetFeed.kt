/*
 * Holds the header widget's layout, images, texts and colours as Moshi reads them. Colours are hex
 * strings, and every field is nullable, so an omitted key stays null. getTranslationObject returns
 * the per-language partial copies, letting WidgetPayload code overlay the current language's
 * title, subtitle or images on the payload.
 */
package com.norvario.core.widget.models

import com.norvario.core.models.WidgetPayload
import com.squareup.moshi.Json

import java.io.Serializable

/**
 * [HeaderWidgetFeed] is the payload of the header widget: an image header with a title and an
 * optional subtitle on a background colour.
 *
 * @property layout picks the arrangement: "layout1", "layout2" or "layout3".
 * @property imageUrls the images to show; only the first two are used.
 * @property title the header text.
 * @property subtitle optional text under the title.
 * @property bgHex the background colour of the header.
 * @property titleHex the colour of the title.
 * @property subtitleHex the colour of the subtitle.
 * @property translation the same payload per language code.
 */
data class HeaderWidgetFeed (
    @Json(name="layout" ) val layout : String?,
    @Json(name="imageUrls" ) val imageUrls : List<String>?,
    @Json(name="title" ) val title : String?,
    @Json(name="subtitle" ) val subtitle : String?,
    @Json(name="bgHex" ) val bgHex : String?,
    @Json(name="titleHex" ) val titleHex : String?,
    @Json(name="subtitleHex" ) val subtitleHex : String?,
    @Json(name="translation" ) val translation : Map<String,HeaderWidgetFeed>?
): Serializable, WidgetPayload {

    override fun getTranslationObject(): Map<String, Any?>? {
        return translation
    }
}
