package com.norvario.core.features.weather

/**
 * Two temperature scales, so ordinal 0 is Fahrenheit and 1 is Celsius.
 */
enum class TemperatureUnits {
    FAHRENHEIT,
    CELSIUS
}
