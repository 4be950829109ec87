/*
 * Draws one piece of text with caller-set weight and size, defaulting to normal weight at 18sp,
 * and a colour limited to white or black.
 */
package com.norvario.core.features.nex_bill_pay.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

@Composable
fun NexBillPayBaseText(
    text: String,
    isWhite: Boolean = false,
    fontWeight: FontWeight = FontWeight.Normal,
    fontSize: TextUnit = 18.sp
) {
    // The colour choice has only two outcomes: isWhite=false gives black, so any other colour
    // needs a different composable.
    Text(text = text,
        color = if (isWhite) Color.White else Color.Black,
        fontSize = fontSize,
        fontWeight = fontWeight)
}
