package com.norvario.core.features.weather

/**
 * Two length units, miles or kilometers, with no conversion logic here.
 */
enum class LengthUnits {
    MILES,
    KILOMETERS
}
