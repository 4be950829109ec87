/*
 * Names the three positions a form item row can take: top, middle or bottom.
 */
package com.norvario.core.models.static_form

enum class FormItemRowCorner {
    TOP,
    MIDDLE,
    BOTTOM,
}
