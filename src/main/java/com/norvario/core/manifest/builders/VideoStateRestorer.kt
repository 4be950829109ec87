package com.norvario.core.manifest.builders

import com.google.android.exoplayer2.ExoPlayer
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.models.SubmenuItem
import kotlinx.coroutines.delay

/**
 * Seeks to the cached position and resumes playback only if it was cached as playing.
 */
private suspend fun SubmenuBuilder.restoreVideoState(item : SubmenuItem, player: ExoPlayer?) {
    // Waits one second before seeking so the player has begun loading the item.
    kotlinx.coroutines.delay(1000) //wait for this to be played before we load up

    //load the timestamp cache
    val timestamp = TransactionCoordinator.getInstance()
        .load<Int>("SubmenuVideoTimestamp", item.url) ?: 0

    //start the video where we left off playing
    player?.seekTo(timestamp.toLong())

    //load the playing state cache
    val playing = TransactionCoordinator.getInstance()
        .load<Boolean>("SubmenuVideoState", item.url) ?: false

    //depending on cache, either start playing the video or pause it, depending on what happened last time
    if (playing) player?.play()
}
