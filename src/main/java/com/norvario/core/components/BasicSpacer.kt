package com.norvario.core.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Square spacer of size dp on both sides, e.g. the default 10 gives 10dp by 10dp.
 */
@Composable
fun BasicSpacer(size: Int = 10) {
    Spacer(modifier = Modifier.size(size.dp))
}
