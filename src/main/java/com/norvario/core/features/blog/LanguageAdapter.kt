/*
 * One layout serves both the closed spinner and its drop-down rows, and positions map one-to-one
 * to the list passed in.
 */
package com.norvario.core.features.blog

import android.content.Context
import android.widget.ArrayAdapter

/**
 * Adapter of the blog's language spinner: one row per language name ("English", "Español", ...),
 * in the order given.
 */
class LanguageAdapter(languages: List<String>, context: Context, layoutId: Int) :
    ArrayAdapter<String>(context, layoutId, languages) {

    init {
        setDropDownViewResource(layoutId)
    }
}
