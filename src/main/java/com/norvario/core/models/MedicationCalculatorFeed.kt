package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * A medication dosage calculator: the medicines it computes doses for.
 */
data class MedicationCalculatorFeed(
    @Json(name = "medicines")
    val medicines: List<MedicationCalculatorItem>?
) : Serializable
