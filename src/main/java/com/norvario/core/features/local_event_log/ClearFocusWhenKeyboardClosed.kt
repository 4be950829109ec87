/*
 * Clears focus from the current field when the keyboard state reads closed, and otherwise does
 * nothing.
 */
package com.norvario.core.features.local_event_log

import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager

suspend fun clearFocusWhenKeyboardClosed(
    focusManager: FocusManager, isKeyboardOpen: State<Boolean>
) {
    if (!isKeyboardOpen.value) {
        focusManager.clearFocus()
    }
}
