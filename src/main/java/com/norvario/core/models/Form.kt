package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable
import java.util.Vector

/**
 * A submission form (feature type "5"/"form"): its title and id, whether it is active (1) or shows
 * inactiveMessage instead, texts above and below the sections, how many images may be attached,
 * the ids of the fields whose answers are remembered for the next submission, and an optional
 * alert shown on open (alert911 = 1 offers to call 911, 0 is a plain alert).
 */
class Form : Serializable {
    @Json(name = "title") var title: String = ""
    @Json(name = "id") var id: String = ""
    @Json(name = "active") var active: Int = 1
    @Json(name = "inactiveMessage") var inactiveMessage: String = ""
    @Json(name = "leaderText") var leaderText: String? = null
    @Json(name = "footerText") var footerText: String? = null
    @Json(name = "images") var images: Int = 0
    @Json(name = "alertText") var alertText: String? = null
    @Json(name = "alert911") var alert911: Int = 0
    @Json(name = "saveUserInfo") var saveUserInfo: Vector<String> = Vector()
    @Json(name = "sections") var sections: Vector<Section> = Vector()
}

/**
 * A titled group of form fields.
 */
class Section : Serializable {
    @Json(name = "title") var title: String = ""
    @Json(name = "fields") var fields: Vector<Field> = Vector()
}

/**
 * One form field. type: 0 text field, 1 text area, 2 time, 3 date, 4 dropdown/checkboxes,
 * 5 radio buttons, 6 switch, 7 date and time, 8 checkbox, 9 GPS, 10 slider; subtype picks a text
 * field's keyboard; optional 1 makes the field not required; elements are the choices; multi 1
 * allows several; min/max/intOnly configure the slider; length is the minimum width of a text area.
 */
class Field : Serializable {
    @Json(name = "fieldID") var fieldID: String = ""
    @Json(name = "title") var title: String = ""
    @Json(name = "type") var type: Int = 0
    @Json(name = "subtype") var subtype: Int = 0
    @Json(name = "optional") var optional: Int = 1
    @Json(name = "length") var length: Int = 0
    @Json(name = "elements") var elements: Vector<String> = Vector()
    @Json(name = "multi") var multi: Int = 0
    @Json(name = "min") var min: Int = 0
    @Json(name = "max") var max: Int = 0
    @Json(name = "intOnly") var intOnly: Int = 0
}

/**
 * A choice of a multi-select dropdown with its checked state.
 */
class CheckBoxItem(var title: String) : Serializable {
    var isChecked: Boolean = false
}
