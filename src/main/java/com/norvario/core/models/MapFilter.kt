/*
 * Models map filters and tags with mutable checked flags that the user toggles, plus the v4 JSON
 * shapes that filter values are read from.
 */
package com.norvario.core.models

import java.io.Serializable

/**
 * A map filter value with its checked state; a primary filter may hold the secondary filters
 * that apply under it. The titles of the two filter levels are shared by all filters.
 */
data class MapFilter(
        val value: String,
        var isChecked: Boolean,
        var secondaryFilters: List<MapFilter>?
) : Serializable {
        /**
         * Kept on the companion, these titles are process-wide: every MapFilter sees the last
         * values assigned, and they last until reassigned. Being static, they are not serialized
         * with a filter and take no part in its equals.
         */
        companion object {
                var primaryFilterTitle: String? = null
                var secondaryFilterTitle: String? = null
        }
}

/**
 * A map tag value with its checked state.
 */
data class MapTag(
        val value: String,
        var isChecked: Boolean = false
) : Serializable

/**
 * The primary filter of a v4 map: its title and its values.
 */
data class MapPrimaryFilter(
        @com.squareup.moshi.Json(name = "title") val title: String?,
        @com.squareup.moshi.Json(name = "items") val items: List<String>?
) : Serializable

/**
 * The secondary filter of a v4 map: its title and, per primary value, the secondary values.
 */
data class MapSecondaryFilter(
        @com.squareup.moshi.Json(name = "title") val title: String?,
        @com.squareup.moshi.Json(name = "items") val items: Map<String, List<String>>?
) : Serializable
