/*
 * Renders a tappable card that opens the platform time picker and shows the chosen time as 12-hour
 * text with an am or pm suffix. The picked time goes into local remembered state. On recomposition
 * that state is copied into the caller's response state, which the card displays, so until a time
 * is picked whatever response already holds is shown. The card gets a red border whenever the
 * caller passes any errors.
 */
package com.norvario.core.features.dynamic_asset_tracker.form_components

import android.app.TimePickerDialog
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvario.core.models.DATError
import java.util.Calendar
import java.util.Date

@Composable
fun DATTimePickerFormItem(errors: List<DATError>, response: MutableState<String>) {

    val mContext = LocalContext.current
    val showDialog = remember {
        mutableStateOf(false)
    }

    // Declaring and initializing a calendar
    val mCalendar = Calendar.getInstance()
    // The dialog opens preset to the current hour (0–23) and minute from the default-timezone
    // calendar.
    val mHour = mCalendar[Calendar.HOUR_OF_DAY]
    val mMinute = mCalendar[Calendar.MINUTE]

    // Time picked in the dialog, formatted as 12-hour text
    val mTime = remember { mutableStateOf("") }

    mCalendar.time = Date()
    // The final false argument asks for the dialog's 12-hour clock instead of its 24-hour view.
    val mTimePickerDialog = TimePickerDialog(
        mContext,
        { _, hour: Int, minute: Int ->
            if (hour > 12) {
                // Afternoon hours drop 12, so 15:05 becomes "03:05 pm".
                mTime.value = String.format("%02d:%02d", hour - 12, minute)
                mTime.value = mTime.value + " " + "pm"
            } else if (hour == 12) {
                // Noon keeps 12 and is marked pm, so 12:30 becomes "12:30 pm".
                mTime.value = String.format("%02d:%02d", hour, minute)
                mTime.value = mTime.value + " " + "pm"
            } else if (hour == 0) {
                // The midnight hour shows as 12 am, so 00:15 becomes "12:15 am".
                mTime.value = String.format("%02d:%02d", 12, minute)
                mTime.value = mTime.value + " " + "am"
            } else {
                // Hours 1 to 11 stay as they are, so 9:07 becomes "09:07 am".
                mTime.value = String.format("%02d:%02d", hour, minute)
                mTime.value = mTime.value + " " + "am"
            }

        }, mHour, mMinute, false
    )

    Card(
        modifier =
        Modifier
            .height(50.dp)
            .fillMaxWidth(1.0f)
            .padding(horizontal = 10.dp)
            .clickable {
                // Each tap shows the dialog, and its callback above fills mTime.
                mTimePickerDialog.show()
            }
            .then(
                if(errors.isNotEmpty()){
                    // A thin red border marks the field when the error list is not empty.
                    Modifier.border(width = .5.dp, color = Color.Red)
                }else{
                    Modifier
                }
            ),

    ){
        Box(contentAlignment = Alignment.Center){
            // Empty text means nothing has been picked yet, so response keeps its existing value
            // and is not cleared.
            if(mTime.value != ""){
                response.value = mTime.value
            }
            Text(
                text = response.value,
                fontSize = 15.sp,
                textAlign = TextAlign.Center
            )
        }

    }
}

/**
 * The body is empty, so this draws nothing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun testDATTimePicker() {

    }
