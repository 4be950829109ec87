/*
 * Gives a multi-line free-text answer field bound to a string state that the caller owns, with
 * each keystroke replacing that state's value. The keyboard's Done action hides the soft keyboard,
 * and a non-empty error list draws a red border around the field. The container uses the theme's
 * onPrimary color in focused, unfocused and disabled states, so its background does not change
 * with focus.
 */
package com.norvario.core.features.dynamic_asset_tracker.form_components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.norvario.core.models.DATError

@Composable
fun DATTextAreaFormItem(
    errors: List<DATError>,
    response: MutableState<String>
) {

    // The controller can be null when no soft keyboard is available, which is why the onDone
    // action below uses a safe call.
    val keyboardController = LocalSoftwareKeyboardController.current
    val keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done)
    val keyboardActions = KeyboardActions(onDone = {
        keyboardController?.hide()
    })

    // The height is fixed at 120dp, so the field keeps that size even though maxLines allows up to
    // 20 lines.
    TextField(
        value = response.value,
        onValueChange = { response.value = it },
        modifier = Modifier
            .fillMaxWidth(1f)
            .height(120.dp)
            .padding(vertical = 0.dp, horizontal = 10.dp)
            .then(if (errors.isNotEmpty()) Modifier.border(.5.dp, Color.Red) else Modifier),
        placeholder = { Text("Enter text here") },
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        maxLines = 20,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = MaterialTheme.colorScheme.onPrimary,
            unfocusedContainerColor = MaterialTheme.colorScheme.onPrimary,
            disabledContainerColor = MaterialTheme.colorScheme.onPrimary
        )
    )
}

@Preview
@Composable
fun TextAreaFormTest() {
}
