package com.norvario.core.models.static_form

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * Defaults apply only when the key is absent: multi 0, intOnly 0 and optional 1, so fields are
 * optional unless the feed sets optional to 0. The nullable numbers stay null for item kinds that
 * never carry them.
 */
data class FormItem(
    @Json(name = "elements") val elements: List<String>?, // only present for radios, checkboxes and dropdowns (items[?].data[?].type == 0 || items[?].data[?].type == 1)
    @Json(name = "fieldID") val fieldID: String,
    @Json(name = "intOnly") val intOnly: Int = 0, // only present for integer-type text fields (items[?].data[?].type == 2 && items[?].data[?].subType == 0)
    @Json(name = "max") val max: Int?, // only present for integer-type text fields (items[?].data[?].type == 2 && items[?].data[?].subType == 0)
    @Json(name = "maxLength") val maxLength: Int?, // only present for text fields (items[?].data[?].type == 2)
    @Json(name = "min") val min: Int?, // only present for integer-type text fields (items[?].data[?].type == 2 && items[?].data[?].subType == 0)
    @Json(name = "length") val length: Int?, // only present for text fields (items[?].data[?].type == 2)
    @Json(name = "multi") val multi: Int = 0, // only present for checkboxes and dropdowns (items[?].data[?].type == 0 || items[?].data[?].type == 1)
    @Json(name = "optional") val optional: Int = 1,
    @Json(name = "subtype") val subtype: Int?, // only present for text fields (items[?].data[?].type == 2)
    @Json(name = "title") val title: String,
    @Json(name = "type") val type: Int
): Serializable {

    /** A dropdown item (type 4) offering [elements], titled by its [tagName]. */
    constructor(elements: List<String>?, fieldID: String, tagName: String) : this(
        elements = elements, fieldID = fieldID, max = null, maxLength = null, min = null,
        length = null, subtype = null, title = tagName, type = 4
    )

    // Unknown type codes fall back to a plain text field
    val formTypeEnum: FormType
        get() = FormType.entries.firstOrNull { it.type == type } ?: FormType.TEXT_FIELD

}
