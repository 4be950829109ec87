/*
 * Holds one medication calculator entry read from JSON, where maxDosage, description and subtitle
 * are nullable and the other fields are non-nullable.
 */
package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

data class MedicationCalculatorItem(
    @Json(name = "dosagePerKG")
    val dosagePerKG: Double,
    @Json(name = "description")
    val description: String?,
    @Json(name = "measurement")
    val measurement: String,
    @Json(name = "maxDosage")
    val maxDosage: Double?,
    @Json(name = "subtitle")
    val subtitle: String?,
    @Json(name = "title")
    val title: String
) : Serializable
