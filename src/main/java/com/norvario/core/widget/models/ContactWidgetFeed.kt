/*
 * Holds the contact widget's look and its feed address as Moshi reads them. Colours are hex
 * strings, and imageAlpha arrives as a string holding the number, not as a float. All fields are
 * nullable, so any absent key stays null. getTranslationObject exposes the per-language partial
 * copies so WidgetPayload code can overlay the current language's values.
 */
package com.norvario.core.widget.models

import com.norvario.core.models.WidgetPayload
import com.squareup.moshi.Json

import java.io.Serializable

/**
 * [ContactWidgetFeed] is the payload of the contact widget, which shows the first contact of a
 * contacts feed.
 *
 * @property url the contacts feed.
 * @property layout "layout1" (rounded image) or "layout2" (background image).
 * @property bgHex the background colour.
 * @property fontHex the text colour.
 * @property iconBGHex the background colour of the action icons.
 * @property iconHex the colour of the action icons.
 * @property imageAlpha the opacity (0 to 1) of the cover over the background image in layout2.
 * @property translation the same payload per language code.
 */
data class ContactWidgetFeed (
    @Json(name="url" ) val url : String?,
    @Json(name="layout" ) val layout : String?,
    @Json(name="bgHex" ) val bgHex : String?,
    @Json(name="fontHex" ) val fontHex : String?,
    @Json(name="iconBGHex" ) val iconBGHex : String?,
    @Json(name="iconHex" ) val iconHex : String?,
    @Json(name="imageAlpha" ) val imageAlpha : String?,
    @Json(name="translation" ) val translation : Map<String,ContactWidgetFeed>?
): Serializable, WidgetPayload {

    override fun getTranslationObject(): Map<String, Any?>? {
        return translation
    }
}
