/*
 * Draws the content first, then masks it with a vertical gradient using DstIn. The result keeps
 * the content's pixels only where the gradient is opaque.
 */
package com.norvario.core.features.all_in_one

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

// Fades out the bottom edge of the drawn content
object LocationManifestFadeDraw: (ContentDrawScope) -> Unit {

    override fun invoke(drawScope: ContentDrawScope) {
        // The content must be drawn before the mask, because DstIn only affects pixels already
        // drawn.
        drawScope.drawContent()
        // The mask is fully opaque down to 95% of the height and then fades to transparent. At
        // 97.5% of the height, the content is about half visible.
        drawScope.drawRect(
            brush = Brush.verticalGradient(
                colorStops = arrayOf(
                    0.95f to Color.White,
                    1f to Color.Transparent
                )
            ),
            blendMode = BlendMode.DstIn
        )
    }

}
