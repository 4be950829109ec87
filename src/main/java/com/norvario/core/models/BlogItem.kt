/*
 * Models a blog entry as Moshi reads it. Ids and dates arrive wrapped in objects ($oid and sec),
 * images come in two sizes, and translations are keyed by language code. The entry's own title and
 * content sit beside the optional translation, from which get picks one language. extra is left
 * untyped so its adapter can deliver maps, lists or strings.
 */
package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * One blog entry (also a page, an FAQ entry or a preparedness item). date is the entry's time in
 * epoch seconds; extra is free-form data of the entry (for example a feature to open), parsed by
 * [AnyBlogExtraMoshiAdapter]; translation holds the entry's title and content per language.
 */
data class BlogItem(
    @Json(name = "_id") val id: BlogItemID?,
    @field:Json(name = "title") val title: String?,
    @field:Json(name = "content") val content: String?,
    @field:Json(name = "description") val description: String?,
    @field:Json(name = "date") val date: BlogDate?,
    @field:Json(name = "images") val images: List<BlogImage>?,
    @field:Json(name = "extra") val extra: Any?,
    @field:Json(name = "status") val status: String?,
    @field:Json(name = "translation") val translation: BlogTranslation?
) : Serializable

/**
 * The database id of a blog entry.
 */
data class BlogItemID(
    @Json(name = "\$oid") val id: String?
) : Serializable

/**
 * A blog date: sec is epoch seconds.
 */
data class BlogDate(
    @field:Json(name = "sec") val sec: Long?
) : Serializable

/**
 * One image of a blog entry in its two sizes (URLs).
 */
data class BlogImage(
    @field:Json(name = "small") val small: String?,
    @field:Json(name = "large") val large: String?
) : Serializable

/**
 * The translated title and content of a blog entry, per language code.
 */
data class BlogTranslation(
    @field:Json(name = "es") val es: BlogTranslationEntry?,
    @field:Json(name = "fr") val fr: BlogTranslationEntry?,
    @field:Json(name = "it") val it: BlogTranslationEntry?
) : Serializable {
    /**
     * Maps a language code to its entry, so get("fr") returns fr. Any other code, such as "en" or
     * an empty string, returns null. This is the same result as a language with no translation in
     * the feed.
     */
    fun get(languageCode: String): BlogTranslationEntry? = when (languageCode) {
        "es" -> es
        "fr" -> fr
        "it" -> it
        else -> null
    }
}

/**
 * Either field can be null even when the entry itself is present, for example a translated title
 * without translated content.
 */
data class BlogTranslationEntry(
    @field:Json(name = "title") val title: String?,
    @field:Json(name = "content") val content: String?
) : Serializable
