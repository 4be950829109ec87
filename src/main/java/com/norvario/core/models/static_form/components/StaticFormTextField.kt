/*
 * Edits a form item's response in a single-line text field inside a Row, choosing the on-screen
 * keyboard from the item's subtype and writing each edit back to the holder.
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.norvario.core.models.static_form.FormItemHolder

/**
 * A null action falls back to ImeAction.Default. The 0.65 weight shares the Row's width with other
 * weighted children, so beside a sibling of weight 0.35 this field gets 65 percent.
 */
@Composable
fun RowScope.StaticFormTextField(
    formItemHolder: FormItemHolder,
    action: ImeAction?,
    modifier: Modifier = Modifier,
) {
    // The colours and rounded shape match StaticFormTextArea, so both kinds of text field look
    // alike.
    TextField(
        value = formItemHolder.response,
        onValueChange = formItemHolder.setResponse,
        modifier = modifier
            .weight(0.65f),
        keyboardOptions = KeyboardOptions.Default.copy(
            keyboardType = when (formItemHolder.formItem.subtype) {
                1 -> KeyboardType.Email
                2 -> KeyboardType.Number
                3 -> KeyboardType.Phone
                // Subtype 7 gets the same number keyboard as subtype 2, and any subtype not
                // listed, such as 0, falls to the plain text keyboard.
                7 -> KeyboardType.Number
                else -> KeyboardType.Text
            },
            imeAction = action ?: ImeAction.Default,
        ),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = MaterialTheme.colorScheme.primaryContainer,
            unfocusedContainerColor = MaterialTheme.colorScheme.primaryContainer,
            disabledContainerColor = MaterialTheme.colorScheme.primaryContainer,
            unfocusedIndicatorColor = Color.Transparent,
        ),
        singleLine = true,
        shape = RoundedCornerShape(14.dp)
    )
}
