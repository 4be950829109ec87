/*
 * Kinds of form field, each carrying the integer code that items store as their type.
 */
package com.norvario.core.models.static_form

enum class FormType(val type: Int) {
    TEXT_FIELD(0),
    TEXT_AREA(1),
    TIME(2),
    DATE(3),
    DROPDOWN(4),
    RADIO_BUTTONS(6),
    DATE_TIME(7),
    SWITCH(8),
    GPS(9),
    SLIDER(10),
}
