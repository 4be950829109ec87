/*
 * Tracks which dropdown options are picked for one form item and keeps the holder's response in
 * sync as a pipe-joined string. The set is rebuilt from the response at construction; each tap or
 * clear edits the set, then rewrites the whole response from it.
 */
package com.norvario.core.models.static_form.components

import androidx.compose.runtime.MutableState
import androidx.lifecycle.ViewModel

import com.norvario.core.models.static_form.FormItemHolder

class StaticFormDropdownViewModel(val formItem: FormItemHolder) : ViewModel() {

    private val currentlySelected = mutableSetOf<String>()

    init {
        // Empty pieces are dropped, so an empty response (which splits to one empty string) starts
        // with no selection.
        currentlySelected.addAll(formItem.response.split("|").toMutableList().also { it.removeIf { it.isEmpty() } })
    }

    fun onTapElement(element: String, isSelected: MutableState<Boolean>) {
        // A multi of 0 means single choice: the tap replaces any earlier pick.
        if (formItem.formItem.multi == 0) {
            currentlySelected.clear()
            currentlySelected.add(element)
            updateResponse()
            isSelected.value = isSelected(element)
        } else {
            // remove returns false when the element is absent, so this toggles it.
            if (!currentlySelected.remove(element)) currentlySelected.add(element)
            updateResponse()
            isSelected.value = isSelected(element)
        }
    }

    fun unselect() {
        currentlySelected.clear()
        updateResponse()
    }

    fun isSelected(element: String): Boolean {
        return currentlySelected.contains(element)
    }

    /**
     * Gets the text to display in the dropdown box on the dropdown component page.
     * If single-select, return the response, or "Tap to Select" when it is empty.
     * If multi-select, output "{number_selected} element(s) selected"
     */
    fun getDisplayText(): String {
        return if (formItem.formItem.multi == 0) {
            formItem.response.ifEmpty {
                "Tap to Select"
            }
        } else {
            "${currentlySelected.size} element${if (currentlySelected.size != 1) "s" else ""} selected"
        }
    }

    private fun updateResponse() {
        formItem.setResponse(
            StringBuilder().apply {
                currentlySelected.forEachIndexed { index, string ->
                    append(string)
                    // The set keeps insertion order, so {A, B} gives "A|B" with no trailing pipe.
                    if (index != currentlySelected.size - 1) append("|")
                }
            }.toString()
        )
    }
}
