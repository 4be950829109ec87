/*
 * Renders a single-choice question as a vertical list of radio buttons, one for each entry in the
 * form item's elements, inside a rounded, tinted column. The FormItemHolder holds the selection:
 * each button reads its response to decide whether it is checked, and tapping a button writes back
 * through setResponse.
 */
package com.norvario.core.models.static_form.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.norvario.core.models.static_form.FormItemHolder

/**
 * As a RowScope extension, it can only be called inside a Row, where weight 0.65 splits the row's
 * remaining width with any other weighted siblings.
 */
@Composable
fun RowScope.StaticFormRadioButtons(
    formItemHolder: FormItemHolder,
    modifier: Modifier = Modifier
) {
    // use a column with radio buttons and text to the right of each
    Column(
        modifier = modifier
            .weight(0.65f)
            .background(
                color = MaterialTheme.colorScheme.primaryContainer,
                shape = RoundedCornerShape(14.dp)
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Elements must be non-null, because the !! throws otherwise; an empty list gives an empty
        // column.
        for (element in formItemHolder.formItem.elements!!) {
            // use a row with radio button and text to the right of it
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A button is checked when the stored response equals this element's text, so
                // duplicate elements would show as selected together.
                RadioButton(
                    selected = formItemHolder.response == element,
                    onClick = { formItemHolder.setResponse(element) }
                )
                // Zero start padding keeps each label right beside its button.
                Text(
                    text = element,
                    modifier = Modifier.padding(
                        start = 0.dp,
                        top = 6.dp,
                        end = 6.dp,
                        bottom = 6.dp
                    )
                )
            }
        }
    }
}
