package com.norvario.core.widget.models

import com.norvario.core.components.FeatureIconType
import com.norvario.core.models.WidgetPayload
import com.squareup.moshi.Json

import java.io.Serializable

/**
 * [FavoritesWidgetFeed] is for general configuration of the favorites widget.
 *
 * This creates a selector so the user can choose the features they like best to access from their home screen.
 * This data object exists for the purpose of extending that configuration based on data from the manifest feed.
 *
 * @property backgroundHex is the overall background color.
 * @property buttonHex is the color of the button shape.
 * @property circleHex is the color of the circle shape behind the icon.
 * @property iconType displays the icon in a variety of different shapes.
 * @property textHex is the text color.
 * @property placeholderText defines what the placeholder text should literally read.
 * @property noSearch determines if the user is allowed to search for features in this selection screen or not.
 * @property noSubmenus determines if the selector should allow the user to step down into submenu features or not.
 */
data class FavoritesWidgetFeed (
    @Json(name="backgroundHex" ) val backgroundHex : String?,
    @Json(name="buttonHex" ) val buttonHex : String?,
    @Json(name="circleHex" ) val circleHex : String?,
    @Json(name="iconType" ) val iconType : String = "icon",
    @Json(name="textHex" ) val textHex : String?,
    @Json(name="placeholderText" ) val placeholderText : String = "Please select your favorite features",
    @Json(name="noSearch" ) val noSearch : Boolean = false,
    @Json(name="noSubmenus" ) val noSubmenus : Boolean = false,
    @Json(name="translation" ) val translation : Map<String,FavoritesWidgetFeed>?
): Serializable, WidgetPayload {

    /**
     * Each translation entry is itself a full FavoritesWidgetFeed, so a translated feed carries
     * every color and flag, not just the text that differs.
     */
    override fun getTranslationObject(): Map<String, Any?>? {
        return translation
    }

    /**
     * Just a shortcut for mapping the icon type to the appropriate enum.
     */
    val iconTypeEnum get(): FeatureIconType {
        // Any value other than the three known strings, including an empty or misspelled one,
        // falls back to ICON rather than failing, so a bad manifest value still renders an icon.
        return when (iconType) {
            "icon" -> FeatureIconType.ICON
            "circle" -> FeatureIconType.CIRCLE
            "filledCircle" -> FeatureIconType.FILLED_CIRCLE
            else -> FeatureIconType.ICON
        }
    }

}
