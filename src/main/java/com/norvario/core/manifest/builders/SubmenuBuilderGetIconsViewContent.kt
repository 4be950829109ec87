/*
 * Composable content for an icons section. It turns the section's feature ids into FeatureObjects
 * and draws them in FeatureIconsGrid. Each icon's colors pass the feature's own hex first and the
 * section-wide text, button or circle hex second to getColorByPriorityList. Tapping an icon runs
 * its feature through ManifestActionRunner.
 */
package com.norvario.core.manifest.builders

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.norvario.core.components.FeatureIconType
import com.norvario.core.components.FeatureIconsColorManager
import com.norvario.core.components.FeatureIconsGrid
import com.norvario.core.components.SubmenuIconBackgroundImageConfig
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.FeatureObject
import com.norvario.core.models.MainManifestFeed
import com.norvario.core.models.SubmenuItem
import com.norvario.core.models.SubmenuObject
import com.norvario.core.utility.getColor
import com.norvario.core.utility.getColorByPriorityList

internal class SubmenuBuilderGetIconsViewContent(
    private val item: SubmenuItem,
    private val submenu: SubmenuObject,
    private val getFeature: (String) -> FeatureObject,
    private val textHex: String,
    private val buttonHex: String,
    private val circleHex: String,
    private val manifest: MainManifestFeed
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
    
            // An empty id becomes a blank FeatureObject, so the grid still has one entry per id.
            // items!! throws if the section has no id list.
            val items = item.items!!.map { iid ->
            if (iid.isNotEmpty()) getFeature(iid)
            else FeatureObject()
        }

        val subtype = item.subtype

        // Subtype "circle" or "filledCircle" picks those icon types, and anything else, including
        // null, gives plain icons. isScrollable is the inverse of submenu.scrollable, so the grid
        // scrolls itself only when the submenu has no ScrollView.
        FeatureIconsGrid(
            items,
            object : FeatureIconsColorManager {
                override fun getTextColor(feature: FeatureObject): Color {
                    // The feature's own textHex is listed before the section default.
                    val colorHex = getColorByPriorityList(listOf(feature.textHex, textHex))

                    return Color(colorHex.getColor())
                }

                override fun getIconColor(feature: FeatureObject): Color {
                    // Icon color puts the feature's iconHex ahead of the section's buttonHex.
                    val colorHex = getColorByPriorityList(listOf(feature.iconHex, buttonHex))

                    return Color(colorHex.getColor())
                }

                override fun getCircleColor(feature: FeatureObject): Color {
                    // Circle color puts the feature's backgroundHex ahead of the section's
                    // circleHex.
                    val colorHex = getColorByPriorityList(listOf(feature.backgroundHex, circleHex))

                    return Color(colorHex.getColor())
                }
            },
            item.backgroundImageURL?.let {
                // A background config is created only when the section has a backgroundImageURL,
                // and otherwise null is passed.
                SubmenuIconBackgroundImageConfig(
                    imageURL = it,
                    scaleType = item.scaleType,
                    alpha = item.alpha
                )
            },
            item.columns,
            iconType = when (subtype) {
                ("circle") -> FeatureIconType.CIRCLE
                ("filledCircle") -> FeatureIconType.FILLED_CIRCLE
                else -> FeatureIconType.ICON
            },
            iconSize = item.iconSize,
            isScrollable = !submenu.scrollable,
            runFeature = { feature ->
                val action = feature.type

                if (action != null) {
                    // Features whose type is null are ignored on tap.
                    ManifestActionRunner.getInstance().runFeature(manifest, feature)
                }
            }
        )
    
    }
}
