/*
 * Held in AudioPlaylistFragment.nav; its value picks the composable the fragment draws.
 */
package com.norvario.core.features.audio_playlist

/**
 * The two screens of the audio playlist: the list of files and the player of one file.
 */
enum class AudioPlayerNavigation {
    PlaylistScreen,
    SongScreen
}
