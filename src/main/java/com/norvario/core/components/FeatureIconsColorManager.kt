package com.norvario.core.components

import androidx.compose.ui.graphics.Color
import com.norvario.core.models.FeatureObject

/**
 * Supplies the colours of one feature's icon in a [FeatureIconsGrid]: its title, its tint and its
 * circle.
 */
interface FeatureIconsColorManager {
    fun getTextColor(feature: FeatureObject): Color
    fun getIconColor(feature: FeatureObject): Color
    fun getCircleColor(feature: FeatureObject): Color
}
