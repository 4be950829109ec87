/*
 * Shows an email entry as a detail list row, with name as the label and email as the value; both
 * are empty strings when absent.
 */
package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * An email address of a map pin, with its label.
 */
data class MapPointEmail(
        @Json(name = "email")
        var email: String = "",
        @Json(name = "name")
        var name: String = ""
) : Serializable, MapDetailListItem {
        override val itemName: String
                get() = name
        override val value: String
                get() = email
}
