/*
 * Carries the evacuation zone widget's settings as Moshi reads them. The translation map, keyed by
 * language code, holds partial copies of the same payload, and getTranslationObject exposes it to
 * generic WidgetPayload code.
 */
package com.norvario.core.widget.models

import com.norvario.core.models.WidgetPayload
import com.squareup.moshi.Json

import java.io.Serializable

/**
 * [ArcGisWidgetFeed] is the payload of the evacuation zone widget.
 *
 * @property featureID the manifest feature opened by the info button.
 * @property translation the same payload per language code.
 */
data class ArcGisWidgetFeed (
    @Json(name="featureID" ) val featureID : String?,
    @Json(name="translation" ) val translation : Map<String,ArcGisWidgetFeed>?
): Serializable, WidgetPayload {

    override fun getTranslationObject(): Map<String, Any?>? {
        return translation
    }
}
