/*
 * A TextWatcher that acts only after each edit: afterTextChanged swaps the field's background
 * between the red-outlined drawable and the one captured at construction.
 */
package com.norvario.core.features.settings

import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.norvario.core.R

/**
 * Watches the PIN field of the settings secret page: while the field is empty it carries the red
 * outline the Go button sets on an empty submit, and typing restores the field's own background.
 */
class PasswordFieldWatcher(private val passwordET: EditText, private val fragment: SettingsFragment) : TextWatcher {

    // The field's background as inflated, restored once something is typed
    private val defaultBackground: Drawable? = passwordET.background

    /**
     * Only the final text matters, so this callback and onTextChanged do nothing.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        // Clearing the field back to empty also brings the red outline back, not only an empty
        // submit.
        if (s.isNullOrEmpty()) {
            // requireContext throws if the fragment is not attached at that moment.
            passwordET.background = ContextCompat.getDrawable(
                fragment.requireContext(),
                R.drawable.rounded_grey_red_stroke
            )
        } else {
            passwordET.background = defaultBackground
        }
    }
}
