/*
 * Holds content for display in mutable fields. It is either built empty and filled by the caller,
 * or built from a blog entry by the secondary constructor. Image URLs come in a large list and a
 * thumbnail list, and translations are kept per language code.
 */
package com.norvario.core.models

import java.io.Serializable
import java.util.Calendar
import java.util.Vector

/**
 * A displayable content item (a page, blog entry, push or search result): title, HTML
 * description, date, images in large and thumbnail size, per-language title/content and optional
 * action buttons.
 */
class OCVItem() : Serializable {
    var title: String = ""
    var description: String = ""
    var date: Calendar? = null
    var imageUrls: Vector<String> = Vector()
    var thumbUrls: Vector<String> = Vector()
    var lang_title: HashMap<String, String> = HashMap()
    var lang_content: HashMap<String, String> = HashMap()
    var buttons: Vector<OCVItemButton> = Vector()

    /**
     * Wraps a blog entry: content becomes the description (or the entry's description when it has
     * no content), date seconds become a Calendar, images give the large and small URLs, and the
     * entry's translations fill the per-language title and content.
     */
    constructor(blogItem: BlogItem) : this() {
        // A missing title becomes an empty string.
        title = blogItem.title ?: ""
        // Content takes priority over description; with both missing the description is an empty
        // string.
        description = blogItem.content ?: blogItem.description ?: ""
        // The seconds are multiplied by 1000 to get milliseconds; with no seconds, date stays
        // null.
        blogItem.date?.sec?.let { sec ->
            date = Calendar.getInstance().apply { timeInMillis = sec * 1000 }
        }
        // An image without a large URL adds nothing to imageUrls but still adds its small one to
        // thumbUrls, so the lists can differ in length and index i of one need not match index i
        // of the other.
        blogItem.images?.forEach { image ->
            image.large?.let { imageUrls.add(it) }
            (image.small ?: image.large)?.let { thumbUrls.add(it) }
        }
        // Only es, fr and it are copied; any other language in the translation map is ignored.
        blogItem.translation?.let { translation ->
            for (code in listOf("es", "fr", "it")) {
                // A language missing from the map, or lacking a title or content, leaves that key
                // unset.
                translation.get(code)?.let { entry ->
                    entry.title?.let { lang_title[code] = it }
                    entry.content?.let { lang_content[code] = it }
                }
            }
        }
    }

    /**
     * Reports whether any action button was added; the blog constructor never adds one.
     */
    fun hasButton(): Boolean = buttons.isNotEmpty()
}

/**
 * An action button of an [OCVItem]: its text and colours and the feature it runs.
 */
class OCVItemButton(
    @JvmField var title: String?,
    @JvmField var textColor: String?,
    @JvmField var backgroundColor: String?,
    @JvmField var action: FeatureObject?
) : Serializable
