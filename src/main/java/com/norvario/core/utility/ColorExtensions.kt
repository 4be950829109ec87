/*
 * Colour helpers for hex strings and drawables. String.getColor goes through getColor and so
 * throws IllegalArgumentException, as Color.parseColor does, for a colour string it cannot read.
 */
package com.norvario.core.utility

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable

/** The colour int of this hex colour string (see [getColor]). */
fun String.getColor(): Int = getColor(this)

/**
 * Fills this drawable with [color]: a shape keeps its outline (corners, stroke) and takes the
 * colour as its fill; any other drawable is tinted.
 */
fun Drawable.overrideColor(color: Int) {
    // For the fallback case, SRC_IN keeps the drawable's own alpha and replaces its colours, so an
    // icon keeps its shape.
    when (this) {
        is GradientDrawable -> setColor(color)
        is ShapeDrawable -> paint.color = color
        is ColorDrawable -> this.color = color
        else -> colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    }
}
