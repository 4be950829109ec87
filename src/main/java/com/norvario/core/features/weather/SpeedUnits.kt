package com.norvario.core.features.weather

/**
 * Three speed units: miles per hour, kilometres per hour, metres per second.
 */
enum class SpeedUnits {
    MPH,
    KMH,
    MS
}
