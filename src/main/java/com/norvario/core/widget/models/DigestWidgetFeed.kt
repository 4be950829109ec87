/*
 * Holds the digest widget's settings as Moshi reads them. alpha is a string holding the number
 * rather than a float, and every field may be null when the JSON omits it. getTranslationObject
 * exposes the per-language partial copies for WidgetPayload code.
 */
package com.norvario.core.widget.models

import com.norvario.core.models.WidgetPayload
import com.squareup.moshi.Json

import java.io.Serializable

/**
 * [DigestWidgetFeed] is the payload of the digest widget, which shows the latest item of a digest.
 *
 * @property eid the id of the digest.
 * @property appID the app the digest belongs to; empty means this app.
 * @property alpha the opacity (0 to 1) of the gradient over the image.
 * @property translation the same payload per language code.
 */
data class DigestWidgetFeed (
    @Json(name="eid" ) val eid : String?,
    @Json(name="appID" ) val appID : String?,
    @Json(name="alpha" ) val alpha : String?,
    @Json(name="translation" ) val translation : Map<String,DigestWidgetFeed>?
): Serializable, WidgetPayload {

    override fun getTranslationObject(): Map<String, Any?>? {
        return translation
    }
}
