package com.norvario.core.features.weather

/**
 * Two location options, APP and LOCAL, with no behaviour attached.
 */
enum class LocationUnits {
    APP,
    LOCAL
}
