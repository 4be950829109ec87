/*
 * Holds the image address, scale type and alpha for a submenu icon background.
 */
package com.norvario.core.components

data class SubmenuIconBackgroundImageConfig(
    val imageURL: String,
    val scaleType: String = "fill",
    val alpha: Double = 0.5
)
