/*
 * Describes the asset tracker's data in three layers: the JSON shapes read from the feed, the live
 * Compose state of a field being filled in, and the cached record of a finished entry. Dropdowns
 * nest two levels deep. Each option carries the sub dropdown options it offers, so the value
 * picked in a type-100 field decides the choices of the type-200 field named by subfieldID.
 * DATDataItem keeps its answer and errors in Compose state, so the UI recomposes when either
 * changes. A finished entry flattens each answer into a DATCacheDisplayItem that keeps its field
 * type, and DATCompletedForm holds those with the photo path, all Serializable so the whole entry
 * can be cached.
 */
package com.norvario.core.models

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.norvario.core.models.static_form.FormItem
import com.squareup.moshi.Json
import java.io.Serializable

/**
 * A dynamic dropdown of the asset tracker (field type 100): its options, and the field id of the
 * sub dropdown (type 200) whose options follow the selected one.
 */
data class DATDropdown(
    @field:Json(name = "items") val items: List<DATDropdownOption>?,
    @field:Json(name = "subfieldID") val subfieldID: String?
) : Serializable

/**
 * An option of a dynamic dropdown (id stored, title shown) and the sub dropdown options it offers.
 */
data class DATDropdownOption(
    @field:Json(name = "id") val id: String,
    @field:Json(name = "title") val title: String,
    @field:Json(name = "items") val items: List<DATSubDropdownOption> = listOf()
) : Serializable

/**
 * An option of a sub dropdown: the tracked asset type, with its subtitle and image, and the
 * feature keys of the buttons shown on its card with their colours.
 */
data class DATSubDropdownOption(
    @field:Json(name = "id") val id: String,
    @field:Json(name = "title") val title: String,
    @field:Json(name = "subtitle") val subtitle: String?,
    @field:Json(name = "imageURL") val imageURL: String?,
    @field:Json(name = "buttons") val buttons: List<String>?,
    @field:Json(name = "buttonsFillHex") val buttonsFillHex: String?,
    @field:Json(name = "buttonsTextHex") val buttonsTextHex: String?
) : Serializable

/**
 * The asset tracker's form: titled groups of fields, and whether a photo is taken with each
 * entry.
 */
data class DATFormFields(
    @field:Json(name = "customFields") val customFields: List<DATCustomFields> = listOf(),
    @field:Json(name = "saveImage") val saveImage: Boolean = false
) : Serializable

/**
 * A titled group of asset tracker form fields.
 */
data class DATCustomFields(
    @field:Json(name = "title") val title: String?,
    @field:Json(name = "fields") val fields: List<FormItem> = listOf()
) : Serializable

/**
 * Why an asset tracker field failed validation.
 */
enum class DATError {
    /**
     * Errors sit in a list, so one field can carry more than one of these at once.
     */
    REQUIRED_FIELD,
    TOO_SHORT,
    TOO_LONG
}

/**
 * A form field being filled in: the field, the current answer and its validation errors.
 */
class DATDataItem(
    val formItem: FormItem,
    val response: MutableState<String> = mutableStateOf(""),
    val errors: MutableList<DATError> = mutableStateListOf()
)

/**
 * One saved answer of a tracked asset: the field, the answer (option ids for dropdowns) and the
 * field type.
 */
data class DATCacheDisplayItem(
    val fieldID: String,
    val response: String,
    val type: Int
) : Serializable

/**
 * A tracked asset as cached: its answers and the file of its photo.
 */
class DATCompletedForm : Serializable {
    /**
     * Mutable so answers can be appended one by one while the entry is built; they keep the order
     * they were added in.
     */
    var fields: MutableList<DATCacheDisplayItem> = mutableListOf()
    /**
     * Stays null when the entry has no photo file.
     */
    var imageFileLocation: String? = null
}
