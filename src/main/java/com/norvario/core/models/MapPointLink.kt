/*
 * Shows a link entry as a detail list row, with name as the label and link as the value; both are
 * empty strings when absent.
 */
package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * A web link of a map pin, with its label.
 */
data class MapPointLink(
        @Json(name = "link")
        var link: String = "",
        @Json(name = "name")
        var name: String = ""
) : Serializable, MapDetailListItem {
        override val itemName: String
                get() = name
        override val value: String
                get() = link
}
