/*
 * Renders a form feed as sectioned rows with Cancel and Submit buttons, and validates only when
 * Submit is pressed. The view model supplies the grouped field holders, their validators and their
 * keyboard actions. Per-field results live in a state map that starts empty, so every row first
 * draws as valid.
 */
package com.norvario.core.models.static_form

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvario.core.models.viewModelProviderFactoryOf

/**
 * A whole static form: each section's title over its rows, then Cancel and Submit. Submit checks
 * every field with its validator; invalid rows are marked with their message, and only when all
 * pass is [submit] called with the answers by field ID.
 */
@Composable
fun StaticForm(
    formFeed: FormFeed,
    validator: FormValidatorFactory,
    cancel: () -> Unit,
    submit: (Map<String, String>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // viewModel() without a key returns the instance the current owner already holds, so the
    // factory, and with it formFeed and validator, is used only the first time.
    val viewModel: StaticFormViewModel = viewModel(
        factory = viewModelProviderFactoryOf { StaticFormViewModel(formFeed, validator) { null } }
    )
    val formFields by viewModel.formFields.collectAsState()
    val results = remember { mutableStateMapOf<String, FormValidatorResult>() }

    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        formFields.forEach { (title, holders) ->
            if (title.isNotEmpty()) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp, bottom = 6.dp)
                )
            }
            holders.forEachIndexed { index, holder ->
                val result = results[holder.formItem.fieldID] ?: FormValidatorResult.Success
                FormItemRow(
                    formItemHolder = holder,
                    validatorResult = result,
                    cornerType = when (index) {
                        0 -> FormItemRowCorner.TOP
                        holders.size - 1 -> FormItemRowCorner.BOTTOM
                        else -> FormItemRowCorner.MIDDLE
                    },
                    action = viewModel.getImeType(holder.formItem.fieldID) ?: ImeAction.Done
                )
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            OutlinedButton(onClick = cancel) { Text("Cancel") }
            // Every field is checked rather than stopping at the first error, so all invalid rows
            // get their message at once, and each result replaces the one from the previous
            // attempt.
            Button(onClick = {
                val holders = formFields.values.flatten()
                var valid = true
                holders.forEach { holder ->
                    val check = viewModel.getValidator(holder).checkValidity(holder.response)
                    // results is snapshot state, so writing to it recomposes the rows with their
                    // new messages.
                    results[holder.formItem.fieldID] = check
                    if (check is FormValidatorResult.Error) valid = false
                }
                if (valid) {
                    // associate keeps the last response when two fields share an ID.
                    submit(holders.associate { it.formItem.fieldID to it.response })
                }
            }) { Text("Submit") }
        }
    }
}
