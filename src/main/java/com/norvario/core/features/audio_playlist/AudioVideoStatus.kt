/*
 * Each constant pairs the label shown for a file's progress with the colour it is drawn in.
 */
package com.norvario.core.features.audio_playlist

import androidx.compose.ui.graphics.Color

/**
 * Playback progress of a playlist file, with the label and colour shown beside it.
 */
enum class AudioVideoStatus(val statusTitle: String, val color: Color) {
    NEW("New", Color(0xFF1E88E5)),
    NOT_STARTED("Not Started", Color(0xFF757575)),
    IN_PROGRESS("In Progress", Color(0xFFF57C00)),
    COMPLETED("Completed", Color(0xFF43A047))
}
