/*
 * Renders one form row: a label, the input component that matches the item's form type, and an
 * animated error message underneath. Validation decides the row's background. On success, one of
 * the three corner helpers at the end of the file picks rounded-top, square or rounded-bottom
 * corners, so consecutive rows can stack into one card. On error, the row gets its own fully
 * rounded 14dp background with a 2dp error-colored border. The helpers are composable because
 * their default color reads MaterialTheme.
 */
package com.norvario.core.models.static_form

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvario.core.models.static_form.components.StaticFormDatePicker
import com.norvario.core.models.static_form.components.StaticFormDateTimePicker
import com.norvario.core.models.static_form.components.StaticFormDropdown
import com.norvario.core.models.static_form.components.StaticFormGPS
import com.norvario.core.models.static_form.components.StaticFormRadioButtons
import com.norvario.core.models.static_form.components.StaticFormSlider
import com.norvario.core.models.static_form.components.StaticFormSwitch
import com.norvario.core.models.static_form.components.StaticFormTextArea
import com.norvario.core.models.static_form.components.StaticFormTextField
import com.norvario.core.models.static_form.components.StaticFormTimePicker

/**
 * Composable representing a single row in a form, including the item's label, input field, and any error messages.
 *
 * @param formItemHolder Holder containing the form item and its state.
 * @param validatorResult Result of the form item's validation.
 * @param cornerType Type of corners for the row's background and border.
 * @param action Action for the IME (keyboard).
 *
 * This composable renders the appropriate input component for the form item's type and displays validation errors if present.
 */
@Composable
fun FormItemRow(
    formItemHolder: FormItemHolder,
    validatorResult: FormValidatorResult,
    cornerType: FormItemRowCorner,
    action: ImeAction,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The corner type only matters on success; an Error result ignores it, so a MIDDLE row
        // that fails validation still gets all four corners rounded at 14dp plus the border.
        val shape: Modifier = if (validatorResult is FormValidatorResult.Success) when (cornerType) {
            FormItemRowCorner.TOP -> Modifier.topCorners()
            FormItemRowCorner.MIDDLE -> Modifier.middleCorners()
            FormItemRowCorner.BOTTOM -> Modifier.bottomCorners()
        } else Modifier
            .background(
                MaterialTheme.colorScheme.surfaceContainerLowest,
                shape = RoundedCornerShape(14.dp)
            )
            .border(
                2.dp,
                MaterialTheme.colorScheme.error,
                shape = RoundedCornerShape(14.dp)
            )

        // The shape modifier comes after fillMaxWidth and before padding, so the background and
        // border are drawn at full row width and the 4dp/8dp padding insets only the content
        // inside them.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    shape
                )
                .padding(vertical = 4.dp, horizontal = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {

            // The label takes 35% of the row's weighted space. An asterisk is appended only when
            // optional equals 0; for example, title "Name" with optional 0 shows "Name*", and any
            // other value shows "Name".
            Text(
                formItemHolder.formItem.title + if (formItemHolder.formItem.optional == 0) "*" else "",
                modifier = Modifier
                    .weight(.35f)
                    .padding(end = 6.dp)
            )
            // Only TEXT_FIELD and TEXT_AREA receive the IME action. Any form type not listed falls
            // to the empty else branch, so the row shows just the label.
            when (formItemHolder.formItem.formTypeEnum) {
                FormType.TEXT_FIELD -> {
                    StaticFormTextField(
                        formItemHolder,
                        action
                    )
                }
                FormType.TEXT_AREA -> {
                    StaticFormTextArea(
                        formItemHolder,
                        action
                    )
                }
                FormType.TIME -> {
                    StaticFormTimePicker(formItemHolder)
                }
                FormType.DATE -> {
                    StaticFormDatePicker(formItemHolder)
                }
                FormType.DROPDOWN -> {
                    StaticFormDropdown(
                        formItemHolder,
                    )
                }
                FormType.RADIO_BUTTONS -> {
                    StaticFormRadioButtons(
                        formItemHolder,
                    )
                }
                FormType.DATE_TIME -> {
                    StaticFormDateTimePicker(formItemHolder,)
                }
                FormType.SWITCH -> {
                    StaticFormSwitch(
                        formItemHolder
                    )
                }
                FormType.GPS -> {
                    StaticFormGPS(
                        formItemHolder,
                    )
                }
                FormType.SLIDER -> {
                    StaticFormSlider(
                        formItemHolder
                    )
                }
                else -> {
                }
            }
        }
        // The message sits outside the Row, so it appears below the shaded row rather than inside
        // it. The type check is repeated inside because content stays composed during the exit
        // animation; once the result is no longer Error, the text becomes empty while it fades
        // out.
        AnimatedVisibility(
            visible = validatorResult is FormValidatorResult.Error
        ) {
            Text(
                text = if(validatorResult is FormValidatorResult.Error) validatorResult.message else "",
                modifier = Modifier.padding(top = 2.dp, bottom = 6.dp),
                color = MaterialTheme.colorScheme.error,
                fontSize = 16.sp,
            )
        }
    }

}

/**
 * Rounds only the top corners with the same 14dp radius as the error shape; meant for the first
 * row of a stacked group.
 */
@Composable
fun Modifier.topCorners(color: Color = MaterialTheme.colorScheme.surfaceContainerLowest) = then(
    background(
        color,
        shape = RoundedCornerShape(
            topStart = 14.dp,
            topEnd = 14.dp,
            bottomStart = 0.dp,
            bottomEnd = 0.dp
        )
    )
)

/**
 * Uses square corners so a middle row joins the rows above and below it without visible gaps in
 * the rounding.
 */
@Composable
fun Modifier.middleCorners(color: Color = MaterialTheme.colorScheme.surfaceContainerLowest) = then(
    background(
        color,
        shape = RoundedCornerShape(0.dp)
    )
)

/**
 * Mirrors topCorners by rounding only the bottom corners at 14dp, which closes a stacked group
 * started by a TOP row.
 */
@Composable
fun Modifier.bottomCorners(color: Color = MaterialTheme.colorScheme.surfaceContainerLowest) = then(
    background(
        color,
        shape = RoundedCornerShape(
            topStart = 0.dp,
            topEnd = 0.dp,
            bottomStart = 14.dp,
            bottomEnd = 14.dp
        )
    )
)
