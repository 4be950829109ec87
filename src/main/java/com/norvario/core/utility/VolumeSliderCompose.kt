/*
 * Shows a padded slider that controls the music stream volume. Its position is a fraction from 0
 * to 1: the stream volume divided by the stream maximum. Dragging only changes that remembered
 * state, and the system volume is written once when the drag ends, scaled back to a whole step.
 */
package com.norvario.core.utility

import android.content.Context
import android.media.AudioManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun VolumeSlider() {
    val context = LocalContext.current
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
    // remember keeps the first value, so the slider starts from the volume read at first
    // composition, and later recompositions do not reset it. With a maximum of 15 and a volume of
    // 6 it starts at 0.4.
    val sliderPosition = remember { mutableStateOf(currentVolume / maxVolume) }
    val coroutineScope = rememberCoroutineScope() // Remember a coroutine scope to launch coroutines

    Column(modifier = Modifier.padding(16.dp)) {
        Slider(
            value = sliderPosition.value,
            onValueChange = {
                sliderPosition.value = it
            },
            onValueChangeFinished = {
                // Set the volume to the new position immediately after adjustment
                val newVolume = (sliderPosition.value * maxVolume).toInt()
                // Launch a coroutine to perform the volume adjustment
                coroutineScope.launch {

                    // With a maximum of 15, releasing at 0.55 gives 8.25, which is truncated to
                    // step 8; flags 0 set no extra volume-change flags.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0)
                }
            },
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .clearAndSetSemantics {
                    // Replaces the slider's own semantics, so this text is all that accessibility
                    // services read.
                    contentDescription = "Volume ${floatToPercentString(sliderPosition.value)}"
                },
            colors = SliderDefaults.colors(Color.Black, activeTrackColor = Color.Black, inactiveTrackColor = Color.LightGray), // Change color for active portion
        )
    }
}
