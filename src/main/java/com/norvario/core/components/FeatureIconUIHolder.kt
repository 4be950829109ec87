package com.norvario.core.components

import android.graphics.drawable.Drawable
import androidx.compose.ui.graphics.Color
import com.norvario.core.manifest.runners.ManifestResourceRunner
import com.norvario.core.models.FeatureObject

/**
 * Everything one icon of a [FeatureIconsGrid] draws, worked out once per feature: the bundled menu
 * icon named by feature.image (null for features without an image name), the three colours from
 * the colour manager, and the action run on tap.
 */
class FeatureIconUIHolder(
    val feature: FeatureObject,
    colorManager: FeatureIconsColorManager,
    val iconType: FeatureIconType,
    val iconSize: Int,
    private val onOpen: () -> Unit
) {
    val icon: Drawable? =
        if (feature.image.isNullOrEmpty()) null else ManifestResourceRunner.getInstance().getMenuIcon(feature.image)
    val iconColor: Color = colorManager.getIconColor(feature)
    val textColor: Color = colorManager.getTextColor(feature)
    val circleColor: Color = colorManager.getCircleColor(feature)

    fun openFeature() {
        onOpen()
    }
}
