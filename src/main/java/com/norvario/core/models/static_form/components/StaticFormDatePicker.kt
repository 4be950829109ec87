/*
 * Shows a date picker inside a row with a 0.65 weight, seeding it from the holder's response and
 * passing each picked value straight to setResponse.
 */
package com.norvario.core.models.static_form.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.norvario.core.models.static_form.FormItemHolder

@Composable
fun RowScope.StaticFormDatePicker(formItemHolder: FormItemHolder, modifier: Modifier = Modifier) {
    DatePickerComponent(
        response = formItemHolder.response,
        updateResponse = { formItemHolder.setResponse(it) },
        modifier = modifier.weight(0.65f)
    )
}
