/*
 * Lets the user edit a form item's response in a multi-line text field inside a Row, and writes
 * every change straight back to the holder, which also supplies the text shown.
 */
package com.norvario.core.models.static_form.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.norvario.core.models.static_form.FormItemHolder

/**
 * A null action falls back to ImeAction.Default, and minLines 4 keeps at least four lines of
 * height even when the response is empty.
 */
@Composable
fun RowScope.StaticFormTextArea(
    formItemHolder: FormItemHolder,
    action: ImeAction?,
    modifier: Modifier = Modifier,
) {
    // The field is controlled: it shows only what the holder's response holds, so typed text
    // appears once setResponse has updated it. The container stays primaryContainer whether
    // focused, unfocused or disabled, and the underline is hidden while unfocused.
    TextField(
        value = formItemHolder.response,
        onValueChange = formItemHolder.setResponse,
        modifier = modifier
            .weight(0.65f),
        keyboardOptions = KeyboardOptions.Default.copy(
            imeAction = action ?: ImeAction.Default,
        ),
        minLines = 4,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = MaterialTheme.colorScheme.primaryContainer,
            unfocusedContainerColor = MaterialTheme.colorScheme.primaryContainer,
            disabledContainerColor = MaterialTheme.colorScheme.primaryContainer,
            unfocusedIndicatorColor = Color.Transparent,
        ),
        shape = RoundedCornerShape(14.dp)
    )
}
