package com.norvario.core.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Spacer of size dp wide and height dp high, square unless a height is given, e.g. the default 10
 * gives 10dp by 10dp.
 */
@Composable
fun BasicSpacer(size: Int = 10, height: Int = size) {
    Spacer(modifier = Modifier.width(size.dp).height(height.dp))
}
