/*
 * Shows a text input whose contents live in a caller-owned MutableState, so each edit is written
 * back to that state and the caller reads the entered text from it. The errors list only changes
 * the field's look: the field gets a red border when the list has any items. Pressing the
 * keyboard's Done action hides the software keyboard. The placeholder is a tinted drawable image
 * rather than text.
 */
package com.norvario.core.features.dynamic_asset_tracker.form_components

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.norvario.core.R
import com.norvario.core.models.DATError

/**
 * Only whether errors is empty matters here; no error text is shown. Because value reads
 * response.value, changing that state from outside also updates the text shown. remember(response)
 * keeps the same change callback until a different state object is passed in.
 */
@Composable
fun DATTextFieldFormItem(
    errors: List<DATError>,
    response: MutableState<String>,
) {

    // This can be null when no software keyboard controller is available, so onDone uses a safe
    // call and does nothing in that case.
    val keyboardController = LocalSoftwareKeyboardController.current
    // The container color is set to onPrimary for the focused, unfocused and disabled states
    // alike, so focus and enabled state do not change the background.
    TextField(
        value = response.value,
        onValueChange = remember(response) {
            { value: String ->
                response.value = value
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp)
            .let {
                // Outline the field in red while there are validation errors
                return@let if (errors.isNotEmpty()) it.border(1.dp, Color.Red)
                else it
            },
        placeholder = {
            Image(
                painter = painterResource(id = R.drawable.microphone),
                "...",
                colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onPrimary),
            )
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = remember(keyboardController) {
            { keyboardController?.hide() }
        }),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = MaterialTheme.colorScheme.onPrimary,
            unfocusedContainerColor = MaterialTheme.colorScheme.onPrimary,
            disabledContainerColor = MaterialTheme.colorScheme.onPrimary
        )
    )

}

@Preview
@Composable
fun DevFeedbackPreview() {
}
