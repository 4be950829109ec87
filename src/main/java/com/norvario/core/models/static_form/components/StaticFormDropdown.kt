/*
 * Draws a dropdown form field as a tappable box that opens a dialog of choices. Selection lives in
 * a per-field view model: the box text comes from it, and taps on a row or its control go to
 * onTapElement with that row's remembered state. Clear calls unselect before closing the dialog,
 * while Done only closes it, since each tap has already gone to the view model.
 */
package com.norvario.core.models.static_form.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.norvario.core.models.static_form.FormItemHolder
import com.norvario.core.models.viewModelProviderFactoryOf

/**
 * A dropdown field: the box shows the selection (or "Tap to Select" / "n elements selected") and a
 * tap opens the list of elements, radio buttons for single select and checkboxes for multi
 * select. Takes 0.65 of the row's weight, so it must be called inside a Row.
 */
@Composable
fun RowScope.StaticFormDropdown(
    formItemHolder: FormItemHolder,
    modifier: Modifier = Modifier
) {
    // Keyed by fieldID so each dropdown on the screen gets its own view model; without a key, all
    // dropdowns under one owner would share the first one created.
    val viewModel: StaticFormDropdownViewModel = viewModel(
        key = formItemHolder.formItem.fieldID,
        factory = viewModelProviderFactoryOf { StaticFormDropdownViewModel(formItemHolder) }
    )
    // Held with remember rather than saved state, so an open dialog is not kept across a
    // configuration change.
    var showDialog by remember { mutableStateOf(false) }

    Text(
        text = viewModel.getDisplayText(),
        modifier = modifier
            .weight(0.65f)
            .background(
                color = MaterialTheme.colorScheme.primaryContainer,
                shape = RoundedCornerShape(14.dp)
            )
            .clickable { showDialog = true }
            .padding(12.dp)
    )

    // The dialog's remembered per-row states leave composition when it closes, so reopening reads
    // each one fresh from viewModel.isSelected.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = { Text(formItemHolder.formItem.title) },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top
                ) {
                    // A null element list shows an empty dialog.
                    for (element in formItemHolder.formItem.elements ?: listOf()) {
                        // The state object itself goes to onTapElement along with the element, and
                        // remember(element) keeps it across recompositions.
                        val isSelected = remember(element) { mutableStateOf(viewModel.isSelected(element)) }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { viewModel.onTapElement(element, isSelected) },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // multi == 0 means single select; any other value draws checkboxes.
                            if (formItemHolder.formItem.multi == 0) {
                                RadioButton(
                                    selected = isSelected.value && viewModel.isSelected(element),
                                    onClick = { viewModel.onTapElement(element, isSelected) }
                                )
                            } else {
                                Checkbox(
                                    checked = isSelected.value,
                                    onCheckedChange = { viewModel.onTapElement(element, isSelected) }
                                )
                            }
                            Text(text = element)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showDialog = false }) { Text("Done") }
            },
            dismissButton = {
                TextButton(onClick = {
                    viewModel.unselect()
                    showDialog = false
                }) { Text("Clear") }
            }
        )
    }
}
