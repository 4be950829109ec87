/*
 * Embeds an ExoPlayer in Compose through a StyledPlayerView. A DisposableEffect keyed on the
 * player adds an end-of-playback listener and removes it when the player changes or the composable
 * leaves. rememberUpdatedState lets that listener always call the latest completion without
 * registering again.
 */
package com.norvario.core.features.video_playlist

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.StyledPlayerView

/**
 * The player's video with its playback controls, 16:9 across the width. completion runs each time
 * the video plays to its end.
 */
@Composable
fun VideoPlayer(player: ExoPlayer, completion: () -> Unit) {
    val onCompletion = rememberUpdatedState(completion)
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) onCompletion.value()
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }
    AndroidView(
        factory = { context -> StyledPlayerView(context) },
        update = { view -> if (view.player !== player) view.player = player },
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
    )
}
