/*
 * Renders one form item's options as a vertical list of radio buttons inside a full-width card,
 * outlined in red whenever errors are passed in. The selected answer lives in the caller's
 * MutableState: clicking a row writes that option's text into response, and each button reads as
 * selected when its text equals response.value. The preview feeds it a four-option item with no
 * errors and empty state.
 */
package com.norvario.core.features.dynamic_asset_tracker.form_components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.norvario.core.components.BasicSpacer
import com.norvario.core.models.DATError
import com.norvario.core.models.static_form.FormItem

@Composable
fun DATRadioButtonsFormItem(formItem: FormItem, errors: List<DATError>, response: MutableState<String>) {
    var selectedOption by remember { mutableStateOf("") }

    // The red border is added only for a non-empty error list; otherwise an empty Modifier keeps
    // the card unbordered.
    Card(modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 10.dp)
        .then(if (errors.isNotEmpty()) Modifier.border(0.5.dp, Color.Red) else Modifier)
    ) {

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // Precondition: elements must be non-null, or the !! throws and the item cannot
            // render.
            formItem.elements!!.forEach {

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {

                    // Selection is plain string equality, so options with identical text would
                    // show as selected together.
                    RadioButton(
                        selected = (it == response.value),
                        onClick = {
                            response.value = it
                        }
                    )

                    BasicSpacer(10)

                    Text(text = it)
                }
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
fun testingLainRadioButtonsInTheWired() {

    val lainWiredQuote = "Let's"
    val lainActualQuote = "All"
    val lainInitialQuote = "Love"
    val mainCharacter = "Lain"

    val lainRadioButtonsFormItem = FormItem(
        listOf(lainWiredQuote, lainActualQuote, lainInitialQuote, mainCharacter),
        "rSample01",
        0,
        null,
        null,
        null,
        null,
        0,
        1,
        null,
        "Lain Iwakura",
        4
    )

    // With an empty response and empty errors, the preview starts with no button selected and no
    // red border.
    DATRadioButtonsFormItem(formItem = lainRadioButtonsFormItem, errors = mutableListOf(), response = remember { mutableStateOf("") })
}
