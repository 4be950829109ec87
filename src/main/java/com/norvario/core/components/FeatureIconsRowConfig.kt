/*
 * Holds state shared by reference, namely a mutable height, a mutable Boolean map keyed by
 * FeatureObject, column values and an Int callback.
 */
package com.norvario.core.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import com.norvario.core.models.FeatureObject

data class FeatureIconsRowConfig(
    val maxRowHeight: MutableState<Dp>,
    val visualOverflowStatuses: MutableMap<FeatureObject, Boolean>,
    val isMinimumColumns: Boolean,
    val columnsDrawnWith: Int,
    val reduceColumns: (Int) -> Unit
)
