package com.norvario.core.features.weather

/**
 * Lists the seven hourly weather quantities, from temperature to UV index.
 */
enum class HourlyMenu {
    TEMPERATURE,
    FEELSLIKE,
    PRECIPPROB,
    PRECIPRATE,
    WIND,
    HUMIDITY,
    UVINDEX
}
