/*
 * Carries the JSON-mapped content of one popup: text, optional image, video or HTML, buttons and
 * display flags. Parameters with defaults take those values when they are left out of a
 * construction, and nullable ones may be absent. Implementing Serializable lets the whole object,
 * including its item and button lists, go through Java serialization.
 */
package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

data class PopupObject(
    @field:Json(name = "items")
    val items: List<String>?,
    @field:Json(name = "popupDesc")
    val popupDesc: String = "",
    @field:Json(name = "popupShowOnce")
    val popupShowOnce: Boolean = true,
    @field:Json(name = "popupImage")
    val popupImage: String?,
    @field:Json(name = "popupImageURL")
    val popupImageURL: String?,
    @field:Json(name = "popupType")
    val popupType: String = "normal",
    @field:Json(name = "detailButtons")
    val detailButtons: List<DetailButtonsArrayItem>?,
    @field:Json(name = "popupDismissText")
    val popupDismissText: String = "Done",
    @field:Json(name = "htmlText")
    val htmlText: String?,
    @field:Json(name = "videoURL")
    val videoURL: String?,
    @field:Json(name = "shouldBackToMenu")
    val shouldBackToMenu: Boolean?,
    @field:Json(name = "popupTitle")
    val popupTitle: String = "",
    @field:Json(name = "descAlignment")
    val descAlignment: String = "center"

) : Serializable
