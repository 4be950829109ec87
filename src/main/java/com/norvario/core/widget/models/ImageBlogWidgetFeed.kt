/*
 * Holds the image blog widget's settings. url is non-null and falls back to "" when the JSON omits
 * the key. An explicit JSON null would make Moshi's Kotlin adapter throw rather than use the
 * default. getTranslationObject exposes the per-language copies.
 */
package com.norvario.core.widget.models

import com.norvario.core.models.WidgetPayload
import com.squareup.moshi.Json

import java.io.Serializable

/**
 * [ImageBlogWidgetFeed] is the payload of the image blog widget.
 *
 * @property url the blog's feed address, ending in "blog_<key>.json"; the key is taken from it.
 * @property translation the same payload per language code.
 */
data class ImageBlogWidgetFeed (
    @Json(name="url" ) val url : String = "",
    @Json(name="translation" ) val translation : Map<String,ImageBlogWidgetFeed>?
): Serializable, WidgetPayload {

    override fun getTranslationObject(): Map<String, Any?>? {
        return translation
    }
}
