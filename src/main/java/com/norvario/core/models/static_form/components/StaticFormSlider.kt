/*
 * Renders a numeric slider field for one form item, driven entirely by the FormItemHolder's
 * response string. On each composition the response is parsed as a float to position the thumb,
 * falling back to formItem.min when it does not parse (e.g. empty). Each drag writes the new value
 * back through setResponse as text with two decimals, and that same text is echoed in the header
 * box. formItem.min and formItem.max must be non-null, since the slider's start value and range
 * force-unwrap them.
 */
package com.norvario.core.models.static_form.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norvario.core.components.BasicSpacer
import com.norvario.core.models.static_form.FormItemHolder
import java.util.Locale

/**
 * Declared on RowScope so the Column below can claim a weighted share of the parent row.
 */
@Composable
fun RowScope.StaticFormSlider(
    formItemHolder: FormItemHolder,
    modifier: Modifier = Modifier,
) {
    // Weight 0.65f takes that share of the row's leftover width relative to sibling weights, not a
    // fixed 65% of the row.
    Column (
        modifier = modifier
            .weight(0.65f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Show the selected value
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .background(
                    color = MaterialTheme.colorScheme.primaryContainer,
                    shape = RoundedCornerShape(14.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            // Show the current value in the center
            Text(
                text = "Selected Value: ${formItemHolder.response}",
                modifier = Modifier.padding(6.dp),
                fontSize = 16.sp,
                textAlign = TextAlign.Center
            )
        }

        BasicSpacer(4)

        //  Get the selected value
        val selectedValue = formItemHolder.response.toFloatOrNull() ?: formItemHolder.formItem.min!!.toFloat()

        // Make it so that if intOnly is true, the slider steps will be based on the min and max values
        val steps = if (formItemHolder.formItem.intOnly != 0) {
            // Slider steps counts the stops strictly between the ends, so max - min - 1 gives one
            // stop per integer. For example, min 0 and max 10 give 9 steps and positions 0, 1, …,
            // 10. The response is still stored as text with two decimals, e.g. "3.00".
            formItemHolder.formItem.max!! - formItemHolder.formItem.min!! - 1
        } else {
            // Zero steps makes the slider continuous across the range.
            0
        }

        // Show the Slider with its labels
        Slider(
            value = selectedValue,
            onValueChange = {
                //  Update the Slider Response
                formItemHolder.setResponse(String.format(Locale.ROOT, "%.2f", it))
            },
            valueRange = formItemHolder.formItem.min!!.toFloat()..(formItemHolder.formItem.max!!).toFloat(),
            steps = steps,
        )

        // Row for min/max labels
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Shows the min bound under the slider's left end.
            Text(
                text = formItemHolder.formItem.min.toString(),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold
            )
            // Weighted Spacer
            Spacer(modifier = Modifier.weight(1f))
            // The weighted Spacer before this label pushes the max bound to the right edge, in
            // line with the slider's right end.
            Text(
                text = formItemHolder.formItem.max.toString(),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }
    }

}
