package com.norvario.core.models

import java.io.Serializable

/**
 * A row of the checklist screen: a section header or an item with its checked state.
 */
data class ParsedChecklistItem(
    val title: String,
    val isHeader: Boolean,
    var checked: Boolean
) : Serializable {
    /**
     * One CSV row: the quoted title, whether it starts a new section, whether it is checked.
     */
    fun toStringCSV(): String =
        "\"" + title.replace("\"", "\"\"") + "\"," + (if (isHeader) "Yes" else "No") + "," + (if (checked) "Yes" else "No")
}
