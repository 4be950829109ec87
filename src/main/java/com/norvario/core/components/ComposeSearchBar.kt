package com.norvario.core.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.norvario.core.manifest.ManifestActivity

/**
 * A one-line search field bound to text, outlined in the app colour, with a clear button while it
 * holds text. The keyboard's search action hides the keyboard.
 */
@Composable
fun ComposeSearchBar(activity: ManifestActivity, text: MutableState<String>) {
    val appColor = Color(activity.appColor)
    OutlinedTextField(
        value = text.value,
        onValueChange = { text.value = it },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 6.dp),
        placeholder = { Text("Search") },
        singleLine = true,
        trailingIcon = {
            if (text.value.isNotEmpty()) TextButton(onClick = { text.value = "" }) { Text("Clear", color = appColor) }
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { activity.hideKeyboard() }),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = appColor,
            cursorColor = appColor
        )
    )
}
