/*
 * Builds the form's field holders once at construction, grouped by section title, and publishes
 * them through a read-only StateFlow. Each field's Compose state starts from its cached response
 * when one exists. The validator for each field is created alongside it and stored by fieldID for
 * getValidator. getImeType walks every field across sections in insertion order to choose the
 * keyboard action.
 */
package com.norvario.core.models.static_form

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.input.ImeAction
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class StaticFormViewModel(
    formFeed: FormFeed,
    formValidatorFactory: FormValidatorFactory,
    loadFromCache: () -> Map<String, String?>?,
) : ViewModel() {

    private val _formFields = MutableStateFlow<Map<String, List<FormItemHolder>>>(emptyMap())

    private val validators = mutableMapOf<String, FormValidator>()

    val formFields: StateFlow<Map<String, List<FormItemHolder>>>
        get() = _formFields.asStateFlow()

    init {
        val cachedResponses = loadFromCache() ?: emptyMap()

        val formLines = mutableMapOf<String, List<FormItemHolder>>()
        formFeed.sections?.forEach { section ->
            val fieldItems = section.fields.map { formItem ->
                val state = mutableStateOf(if (formItem.type == 8) false.toString() else "")

                // Fields start empty, or as "false" for type 8 (switch). A non-null cached value
                // for the fieldID replaces that start.
                cachedResponses[formItem.fieldID]?.let {
                    state.value = it
                }

                val validator = formValidatorFactory.getValidator(formItem)

                val formItemHolder = FormItemHolder(
                    formItem = formItem,
                    internalResponse = state,
                    setResponse = { state.value = it }
                )

                // If two fields share a fieldID, the later one's validator overwrites the earlier
                // one's.
                validators[formItem.fieldID] = validator
                formItemHolder
            }

            // A null title becomes the empty string key. Sections with equal titles replace each
            // other's list, and the last one wins.
            formLines[section.title ?: ""] = fieldItems
        }

        _formFields.value = formLines.toMap()
    }

    fun getValidator(formItemHolder: FormItemHolder): FormValidator {
        // Throws if the holder's fieldID was not among the feed's fields.
        return validators[formItemHolder.formItem.fieldID]!!
    }

    fun getImeType(fieldID: String): ImeAction? {
        val items = _formFields.value.values.flatten()

        val index = items.indexOfFirst { it.formItem.fieldID == fieldID }

        if (index == -1) return null

        // The last field gets no action, since no field follows it.
        if (index == items.size - 1) return null

        val multiLine = listOf(
            FormType.TEXT_FIELD.type,
            FormType.TEXT_AREA.type
        )

        /** Check if the item is a text input */
        if (!multiLine.contains(items[index].formItem.type)) {
            return null
        }

        /** Check if the next item is also a text input */
        if (multiLine.contains(items[index + 1].formItem.type)) {
            // A text field followed by a text area yields Next. If a dropdown follows instead, the
            // result is null.
            return ImeAction.Next
        }

        return null
    }
}
