/*
 * A mutable checklist row whose type is compared against HEADER and ITEM. isChecked starts as
 * false.
 */
package com.norvario.core.models

import java.io.Serializable

/**
 * A row of the plain checklist: type 1 is a checkable item, type 0 a section header.
 */
class ChecklistItem(
    var title: String,
    var type: Int,
    var isChecked: Boolean = false
) : Serializable {
    /**
     * Values of type; nothing here rejects other numbers.
     */
    companion object {
        const val HEADER = 0
        const val ITEM = 1
    }
}
