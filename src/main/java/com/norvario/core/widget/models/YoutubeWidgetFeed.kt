package com.norvario.core.widget.models

import com.norvario.core.models.WidgetPayload
import com.squareup.moshi.Json

import java.io.Serializable

/**
 * [YoutubeWidgetFeed] is the payload of the YouTube widget (view types "youtube" and "youtubePlaylist").
 *
 * @property id the YouTube video ID, or the playlist ID for a playlist view.
 * @property title the caption shown over the thumbnail; none hides the caption.
 * @property translation the same payload per language code.
 */
data class YoutubeWidgetFeed (
    @Json(name="id" ) val id : String?,
    @Json(name="title" ) val title : String?,
    @Json(name="translation" ) val translation : Map<String,YoutubeWidgetFeed>?
): Serializable, WidgetPayload {

    override fun getTranslationObject(): Map<String, Any?>? {
        return translation
    }
}
