/*
 * Shows one note as a clickable white card with rounded corners. The title and description lines
 * appear only when non-empty, and a gray last-edited line is always drawn below them.
 */
package com.norvario.core.features.notes

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norvario.core.components.BasicSpacer

@Composable
fun NoteCardCompose(
    title: String,
    description: String,
    lastEdited: String,
    onClick: () -> Unit)
{

    val cardShape = RoundedCornerShape(14.dp)
    val cardElevation = CardDefaults.cardElevation(
        defaultElevation = 8.dp
    )
    val cardColors = CardDefaults.cardColors(
        containerColor = Color.White
    )

    // Padding comes before clickable in the chain, so the 8dp vertical gap around the card does
    // not respond to taps; only the card surface calls onClick.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .clickable { onClick() },
        shape = cardShape,
        colors = cardColors,
        elevation = cardElevation
    ) {
        Column(modifier = Modifier.padding(vertical = 4.dp, horizontal = 6.dp)) {

            // An empty title skips both the text and its spacer, so no blank 2-unit gap is left
            // above the description.
            if(title.isNotEmpty()){
                Text(text = title,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1)
                BasicSpacer(2)
            }

            if(description.isNotEmpty()){
                // Long descriptions are clipped at five lines, and the title at one line, because
                // no overflow style is set.
                Text(text = description,
                    fontSize = 12.sp,
                    maxLines = 5)
                BasicSpacer(2)
            }

            // Last edited data
            Text(text = "Last Edited: $lastEdited",
                color = Color.Gray,
                fontSize = 12.sp
            )
        }
    }
}
