/*
 * Shows the view model's player in a full-width column. When playback completes, it marks the
 * current video completed, rewinds and pauses the player, and caches the video. It then either
 * clears the player and goes back, or calls autoplay, depending on subtypes.
 */
package com.norvario.core.features.video_playlist

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.norvario.core.features.audio_playlist.AudioVideoStatus

@Composable
fun VideoScreen(vm : VideoPlaylistViewModel) {
    // Guards the `!!` below, and once the completion handler clears the player, this renders
    // nothing.
    if (vm.exoPlayer.value == null) {
        return
    }
    Column(Modifier.fillMaxWidth()) {
        VideoPlayer(
            player = vm.exoPlayer.value!!,
            completion = {
                vm.currentVid.value?.status = AudioVideoStatus.COMPLETED
                vm.exoPlayer.value?.seekTo(0)
                vm.exoPlayer.value?.pause()
                vm.cacheVideo()
                // Without autoplay, release the player and leave the screen once the video ends
                if (vm.subtypes?.contains("noAutoplay") == true) {
                    vm.exoPlayer.value = null
                    vm.mAct.onBackPressed()
                } else {
                    vm.autoplay()
                }
            }
        )
    }
}
