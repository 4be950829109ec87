package com.norvario.core.models

import java.io.Serializable

/**
 * One blood pressure reading of the log: "sys/dia mmHg", the date and time taken, and its stage.
 */
data class BloodLogItem(
    val bloodPressure: String,
    val bloodDate: String,
    val bloodTime: String,
    val bloodRate: String
) : Serializable {
    /**
     * One CSV row in the column order pressure, date, time, stage; line breaks in the stage become
     * spaces.
     */
    fun toStringCSV(): String =
        listOf(bloodPressure, bloodDate, bloodTime, bloodRate.replace("\n", " "))
            .joinToString(", ")
}
