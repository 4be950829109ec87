/*
 * One layout serves both the spinner and its drop-down. Position 0 stays the prompt, so real sort
 * choices start at position 1.
 */
package com.norvario.core.features.blog

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * Adapter of the blog's sort spinner. The first label is the "select sorting method" prompt: it
 * cannot be picked from the drop-down, where it shows greyed out.
 */
class SortingAdapter(labels: ArrayList<String>, context: Context, layoutId: Int) :
    ArrayAdapter<String>(context, layoutId, labels) {

    init {
        setDropDownViewResource(layoutId)
    }

    /**
     * A disabled row cannot be chosen from the drop-down. The spinner can still show the prompt as
     * its starting selection.
     */
    override fun isEnabled(position: Int): Boolean = position != 0

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getDropDownView(position, convertView, parent)
        (view as? TextView)?.setTextColor(if (position == 0) Color.GRAY else Color.BLACK)
        return view
    }
}
