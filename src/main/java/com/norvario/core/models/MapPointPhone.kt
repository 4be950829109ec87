/*
 * Holds one phone entry parsed from JSON and presents it as a row in a detail list.
 */
package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

data class MapPointPhone(
        @Json(name = "number")
        var number: String = "",
        @Json(name="name")
        var name: String = ""
): Serializable, MapDetailListItem {
        override val itemName: String
                get() = name
        /**
         * The row's value is the number, and its label is the name.
         */
        override val value: String
                get() = number
}
