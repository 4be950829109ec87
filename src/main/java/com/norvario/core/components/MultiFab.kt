package com.norvario.core.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

/**
 * A floating action button with a column of actions above it, all declared as children in the
 * layout: the last child is the main button, the others are the actions. The actions start
 * hidden; a tap on the main button shows or hides them.
 */
class MultiFab @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var open = false

    init {
        orientation = VERTICAL
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        if (childCount == 0) return
        val main = getChildAt(childCount - 1)
        for (i in 0 until childCount - 1) getChildAt(i).visibility = View.GONE
        main.setOnClickListener { showActions(!open) }
    }

    private fun showActions(show: Boolean) {
        open = show
        for (i in 0 until childCount - 1) getChildAt(i).visibility = if (show) View.VISIBLE else View.GONE
    }
}
