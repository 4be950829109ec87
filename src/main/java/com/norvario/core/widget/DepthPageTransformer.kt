/*
 * Animates ViewPager2 page changes by setting each page's alpha, translation, elevation and scale
 * from its position. Position 0 is the centred page, and -1 or 1 is one page width off to a side.
 * Pages further out are only hidden and are otherwise left as they were.
 */
package com.norvario.core.widget

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs

/**
 * Page transition of the widget pager: the page leaving to the left slides away as usual, while
 * the page coming in from the right rises out of the background, fading in and growing from
 * MIN_SCALE to full size.
 */
class DepthPageTransformer : ViewPager2.PageTransformer {

    companion object {
        private const val MIN_SCALE = 0.75f
    }

    override fun transformPage(page: View, position: Float) {
        val pageWidth = page.width
        when {
            // Off screen to the left.
            position < -1 -> page.alpha = 0f
            // Moving to the left: default slide.
            position <= 0 -> {
                // Every property is set back because a page that last stood on the right would
                // otherwise keep its fade, shift and scale.
                page.alpha = 1f
                page.translationX = 0f
                page.translationZ = 0f
                page.scaleX = 1f
                page.scaleY = 1f
            }
            // Coming in from the right: counter the slide, fade and scale.
            position <= 1 -> {
                page.alpha = 1 - position
                // Shifting by the page width against the pager's own scroll keeps the incoming
                // page in place behind the current one, and a translationZ of -1 keeps it
                // underneath.
                page.translationX = pageWidth * -position
                page.translationZ = -1f
                // Scale runs linearly from 1 at position 0 down to MIN_SCALE at position 1. At
                // position 0.5 it is 0.75 + 0.25 × 0.5 = 0.875, with alpha 0.5.
                val scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - abs(position))
                page.scaleX = scaleFactor
                page.scaleY = scaleFactor
            }
            // Off screen to the right.
            else -> page.alpha = 0f
        }
    }
}
