package com.norvario.core.components

/**
 * How a feature icon is drawn: the bare icon, inside a circle outline, or on a filled circle.
 */
enum class FeatureIconType {
    ICON,
    CIRCLE,
    FILLED_CIRCLE
}
