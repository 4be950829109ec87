/*
 * Holds the image widget's settings as Moshi reads them, all nullable. getTranslationObject
 * exposes the per-language partial copies so WidgetPayload code can swap in a translated image or
 * feature.
 */
package com.norvario.core.widget.models

import com.norvario.core.models.WidgetPayload
import com.squareup.moshi.Json

import java.io.Serializable

/**
 * [ImageWidgetFeed] is the payload of the image widget (view types "image" and "feature").
 *
 * @property url the address of the image shown over the whole page.
 * @property featureID the manifest feature run when the image is tapped; none makes the image a plain picture.
 * @property translation the same payload per language code.
 */
data class ImageWidgetFeed (
    @Json(name="url" ) val url : String?,
    @Json(name="featureID" ) val featureID : String?,
    @Json(name="translation" ) val translation : Map<String,ImageWidgetFeed>?
): Serializable, WidgetPayload {

    override fun getTranslationObject(): Map<String, Any?>? {
        return translation
    }
}
