/*
 * Holds the buttons widget's settings as Moshi reads them from JSON. Every field is nullable, so a
 * missing key leaves null. getTranslationObject returns the per-language map of partial copies, so
 * WidgetPayload code can look an entry up by language code and copy its fields over.
 */
package com.norvario.core.widget.models

import com.norvario.core.models.WidgetPayload
import com.squareup.moshi.Json

import java.io.Serializable

/**
 * [ButtonsWidgetFeed] is the payload of the buttons widget: a row of up to 12 feature buttons.
 *
 * @property features the manifest ids of the features, in the order of the buttons.
 * @property buttonHex the colour of the icons and their titles.
 * @property bgHex the background colour of the widget.
 * @property translation the same payload per language code.
 */
data class ButtonsWidgetFeed (
    @Json(name="features" ) val features : List<String>?,
    @Json(name="buttonHex" ) val buttonHex : String?,
    @Json(name="bgHex" ) val bgHex : String?,
    @Json(name="translation" ) val translation : Map<String,ButtonsWidgetFeed>?
): Serializable, WidgetPayload {

    override fun getTranslationObject(): Map<String, Any?>? {
        return translation
    }
}
