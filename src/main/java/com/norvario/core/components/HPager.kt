package com.norvario.core.components

import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

/**
 * A row of tabs, one per option; pagerState holds the index of the selected tab, which a tap
 * changes.
 */
@Composable
fun HPager(pagerState: MutableIntState, options: List<String>) {
    TabRow(selectedTabIndex = pagerState.intValue) {
        options.forEachIndexed { index, option ->
            Tab(
                selected = pagerState.intValue == index,
                onClick = { pagerState.intValue = index },
                text = { Text(option) }
            )
        }
    }
}
