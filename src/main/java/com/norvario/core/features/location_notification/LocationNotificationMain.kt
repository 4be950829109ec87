package com.norvario.core.features.location_notification

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

/**
 * Shared across screens of this feature, outside any composable's lifecycle.
 */
var nav = mutableIntStateOf(0)
var vm: LocationNotifViewModel? = null
var searching = mutableStateOf(false)
