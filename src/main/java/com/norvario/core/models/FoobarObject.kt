package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * The foobar strip: one or two lines of text with optional left, right and centre icons. Fields
 * are vars because a translation copies its non-empty values onto them by reflection.
 * numLines is "1"/"one" or "0"/"zero" style text, alignments are center|left|right, fonts "bold",
 * icons "settings", "weather" or an image URL.
 */
data class FoobarObject(
    @field:Json(name = "alpha") var alpha: String = "0.8",
    @field:Json(name = "backgroundColor") var backgroundColor: String?,
    @field:Json(name = "bottomLineFont") var bottomLineFont: String?,
    @field:Json(name = "bottomLineText") var bottomLineText: String?,
    @field:Json(name = "bottomLineTextAlignment") var bottomLineTextAlignment: String?,
    @field:Json(name = "bottomLineTextColor") var bottomLineTextColor: String?,
    @field:Json(name = "centerIcon") var centerIcon: String?,
    @field:Json(name = "leftIcon") var leftIcon: String?,
    @field:Json(name = "numLines") var numLines: String?,
    @field:Json(name = "rightIcon") var rightIcon: String?,
    @field:Json(name = "topLineFont") var topLineFont: String?,
    @field:Json(name = "topLineText") var topLineText: String?,
    @field:Json(name = "topLineTextAlignment") var topLineTextAlignment: String?,
    @field:Json(name = "topLineTextColor") var topLineTextColor: String?,
    @field:Json(name = "translation") var translation: Map<String, FoobarObject>?
) : Serializable
