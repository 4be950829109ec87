/*
 * Converts between Moshi's List<String> and ArrayList<String>: writing hands the list over as is,
 * and reading copies it into a new ArrayList.
 */
package com.norvario.core.utility

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/**
 * Lets Moshi read and write `ArrayList<String>` fields (it only knows List/Collection/Set).
 */
class StringArrayListMoshiAdapter {
    @ToJson
    fun toJson(list: ArrayList<String>): List<String> = list

    @FromJson
    fun fromJson(list: List<String>): ArrayList<String> = ArrayList(list)
}
