/*
 * Passes a form item's response to TimePickerComponent along with a callback that stores the
 * picked value, and gives it 0.65 of the Row's weighted width.
 */
package com.norvario.core.models.static_form.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.norvario.core.models.static_form.FormItemHolder

@Composable
fun RowScope.StaticFormTimePicker(
    formItemHolder: FormItemHolder,
    modifier: Modifier = Modifier,
) {
    TimePickerComponent(
        formItemHolder.response,
        { formItemHolder.setResponse(it) },
        modifier
            .weight(0.65f),
    )
}
