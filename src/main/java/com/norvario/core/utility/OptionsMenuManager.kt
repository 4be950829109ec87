/*
 * Static holder for the toolbar's menu text colour, plus a helper that binds a menu item to an
 * action.
 */
package com.norvario.core.utility

import android.graphics.Color
import android.view.MenuItem

/**
 * Wires the toolbar's option-menu items and keeps the nav bar text colour the menu icons are
 * drawn in (set by ManifestParser from the manifest's navBarTextColor).
 */
class OptionsMenuManager {
    companion object {
        /**
         * Stays white until setNavBarTextColor is called.
         */
        private var textColor: Int = Color.WHITE

        @JvmStatic
        val navBarTextColor: Int
            get() = textColor

        @JvmStatic
        fun setNavBarTextColor(color: Int) {
            textColor = color
        }

        /** Runs [action] when [item] is tapped; a missing item is ignored. */
        @JvmStatic
        fun createMenuOptionItem(item: MenuItem?, action: () -> Unit) {
            item?.setOnMenuItemClickListener {
                action()
                // Returning true consumes the click, so Android does not go on to other handlers
                // such as onOptionsItemSelected.
                true
            }
        }
    }
}
