package com.norvario.core.features.weather

/**
 * Whole-number text of a weather reading, or "N/A" when the feed gave no value.
 * For example 71.6 gives "71" and null gives "N/A".
 */
fun Number?.toIntStringNA(): String = this?.toInt()?.toString() ?: "N/A"

/**
 * The same as [toIntStringNA] on the value, for callers that pass the reading as an argument.
 */
@JvmName("toIntStringNAOf")
fun toIntStringNA(value: Number?): String = value.toIntStringNA()
