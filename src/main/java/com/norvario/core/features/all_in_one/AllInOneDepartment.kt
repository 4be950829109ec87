/*
 * Holds one department's fixed details and location, plus Compose state for its distance and
 * favourite flag.
 */
package com.norvario.core.features.all_in_one

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

class AllInOneDepartment(val title: String, val subtitle: String, val id: String, val image: String?, val lat: Double, val long: Double, val accessCode: String?) {
    /**
     * Stays null until a distance is assigned, and Compose readers recompose on each write.
     */
    var formattedDistance: MutableState<Double?> = mutableStateOf<Double?>(null)
    var isFavorite: MutableState<Boolean> = mutableStateOf(false)
    }
