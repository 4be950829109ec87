/*
 * Shows a form item's string response as a switch aligned to the end of the Row slot it occupies.
 */
package com.norvario.core.models.static_form.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.norvario.core.models.static_form.FormItemHolder

@Composable
fun RowScope.StaticFormSwitch(
    formItemHolder: FormItemHolder,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .weight(0.65f),
        contentAlignment = Alignment.CenterEnd,
    ) {
        // The switch is on only when the response reads "true" in any letter case, so an empty or
        // other string shows as off; each toggle stores "true" or "false".
        Switch(
            checked = formItemHolder.response.toBoolean(),
            onCheckedChange = { formItemHolder.setResponse(it.toString()) }
        )
    }
}
