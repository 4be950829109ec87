package com.norvario.core.features.tagalong

import java.io.Serializable
import java.util.Date

/**
 * One location point of a tag-along session: where and when it was dropped and the sharer's
 * battery level at that moment. Serializable because trips are saved with ObjectOutputStream.
 */
data class DroppedPin(
    val lat: Double,
    val long: Double,
    val date: Date,
    val batteryPercent: Int
) : Serializable
