package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

data class MapV4Feed(
        // The pins to be displayed on the map.
        var filteredPins: List<MapPoint> = mutableListOf(),

        // The primary filter object.
        @Json(name = "filterPrimary")
        var filterPrimary: MapPrimaryFilter?,

        // The secondary filter object.
        @Json(name = "filterSecondary")
        var filterSecondary: MapSecondaryFilter?,

        // A flag for whether or not filters are being toggled.
        var isFiltering: Boolean = false,

        // The minimum date.
        @Json(name = "minDate")
        var minDate: Any?,

        // The maximum date.
        @Json(name = "maxDate")
        var maxDate: Any?,

        var pager: Int = 0,

        // The types of pins, keyed by name.
        @Json(name = "pinTypes")
        var pinTypes: Map<String, PinType>?,

        // All of the pins loaded by default.
        @Json(name = "points")
        var points: List<MapPoint> = mutableListOf(),

        // The flag for whether to only surface favorited pins.
        var searchFavoritesOnly: Boolean = false,

        // The search bar/ query text.
        var searchText: String = "",

        @Json(name = "tags")
        var tags: List<String>?,

        // The user start date.
        var userStartDate: Long = 0,

        // The user end date.
        var userEndDate: Long = 0,

        @Json(name = "version")
        var version: Int?
): Serializable {
        /**
         * Not serialized, so this is null after deserialization until it is filled in again;
         * getSecondaryFilters then returns an empty list.
         */
        @Transient var parsedFilters: List<MapFilter>? = null
        @Transient var parsedTags: List<MapTag>? = null

        /**
         * Never returns null: a user pin gets a bare type titled with its name, and an unknown or
         * null-mapped name gets a red filled-circle default.
         */
        fun getPinType(name: String): PinType {
                if (name == "userGenerated") {
                        // Check to see if this is a user pin. We don't include that in our pin types, so we’ll have to manually pull it in.
                        return PinType().apply {
                                this.title = name
                        }
                }

                // A null pinTypes map skips straight to the default type instead of failing.
                this.pinTypes?.let { pinTypes ->
                        pinTypes.keys.forEach { key ->
                                if (key == name) {
                                        // The map may hold a null value for a key; that case also
                                        // falls through to the default.
                                        val id = pinTypes[key]
                                        if (id != null) {
                                                return id
                                        }
                                }
                        }
                }

                // If we fail to get a type in the array, we’ll just return this type which may help let us know where a breakdown happened.
                return PinType().apply {
                        this.title = "Default"
                        this.pinColor = PinType.PinColor.RED
                        this.pinIcon = PinType.PinIcon.FILLEDCIRCLE
                }
        }

        /**
         * Only checked primary filters contribute; their secondary filters with an empty value are
         * dropped.
         */
        fun getSecondaryFilters(): List<MapFilter> {
                val result = mutableListOf<MapFilter>()

                this.parsedFilters?.let { parsedFilters ->
                        parsedFilters.forEach { filter ->
                                if (filter.isChecked) {
                                        filter.secondaryFilters?.let { secondaryFilters ->
                                                secondaryFilters.forEach { secFilter ->
                                                        if (secFilter.value.isNotEmpty() && !result.contains(secFilter)) {
                                                                result.add(secFilter)
                                                        }
                                                }
                                        }
                                }
                        }
                }

                // Returns a read-only copy, so callers cannot add to the working list.
                return result.toList()
        }
}
