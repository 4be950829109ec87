package com.norvario.core.features.file_gallery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.norvario.core.R

// Labels for the dialog's text buttons.
val lambda1: @Composable RowScope.() -> Unit =
    {
        Text(
            "Download",
            color = Color(0xFF0A84FF),
            fontSize = 17.sp,
            fontWeight = FontWeight.Normal,
        )
    }
/**
 * Same styling as the Download label; only the text differs. Unlike the cancel label, these two
 * strings are hard-coded and not read from resources.
 */
val lambda2: @Composable RowScope.() -> Unit =
    {
        Text(
            "View",
            color = Color(0xFF0A84FF),
            fontSize = 17.sp,
            fontWeight = FontWeight.Normal,
        )
    }
/**
 * Cancel takes its text from R.string.cancel and uses a red color to set it apart from the two
 * blue action labels.
 */
val lambda3: @Composable RowScope.() -> Unit =
    {
        Text(
            stringResource(R.string.cancel),
            color = Color(0xFF8F191C),
            fontSize = 17.sp,
            fontWeight = FontWeight.Normal,
        )
    }
