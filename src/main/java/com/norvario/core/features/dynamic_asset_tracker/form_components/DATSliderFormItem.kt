/*
 * Shows a numeric form answer as a slider in a card, keeping the chosen value as a string in the
 * response state that the caller owns. The slider reads that string, each drag writes it back, and
 * the text below the slider shows the same string. An empty response is first set to the item's
 * minimum. Any errors in the list give the card a thin red border.
 */
package com.norvario.core.features.dynamic_asset_tracker.form_components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.norvario.core.models.DATError
import com.norvario.core.models.static_form.FormItem
import java.util.Locale
import kotlin.math.roundToInt

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DATSliderFormItem(
    formItem: FormItem,
    errors: List<DATError>,
    response: MutableState<String>
) {

    // This runs during composition, before the slider reads the value, because toFloat on an empty
    // string would throw.
    if(response.value == "") {
        response.value = formItem.min.toString()
    }

    // Both min and max must be non-null, or the !! throws here. The range limits what the slider
    // can emit.
    val sliderValueRange = formItem.min!!.toFloat()..formItem.max!!.toFloat()

    Card(
        modifier = Modifier
            .fillMaxWidth(1f)
            .padding(vertical = 0.dp, horizontal = 10.dp)
            .then(if (errors.isNotEmpty()) Modifier.border(.5.dp, Color.Red) else Modifier)
    ) {
        Column(
            modifier = Modifier.padding(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Slider(
                value = response.value.toFloat(),
                onValueChange = {
                    if(formItem.intOnly == 1) {
                        // When intOnly is 1, a drag to 3.6 stores "4". Any other value stores
                        // "3.60". Locale.US keeps a dot as the decimal separator, so toFloat can
                        // parse the value again on the next composition.
                        response.value = it.roundToInt().toString()
                    } else {
                        // two decimal places
                        response.value = String.format(Locale.US, "%.2f", it)
                    }
                },
                valueRange = sliderValueRange
            )
            Text(response.value)
        }
    }
}


@Preview
@Composable
fun TestingLainSliderInTheWired() {
    val fakeInput = FormItem(
        listOf("Let's", "All", "Love", "Lain"),
        "qTester07",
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

    // The preview's state starts at "0", not empty, so the seeding step is skipped.
    val fakeResponse = remember {
        mutableStateOf("0")
    }

    DATSliderFormItem(fakeInput, mutableListOf(), fakeResponse)
}
