package com.norvario.core.models

import com.norvario.core.features.audio_playlist.AudioVideoStatus
import com.squareup.moshi.Json
import java.io.Serializable

/**
 * An audio or video playlist: its files, the cover image and whether playback loops at the end.
 */
data class AudioVideoPlaylistFeed(
    @field:Json(name = "files") val files: List<AudioVideoFileData> = listOf(),
    @field:Json(name = "loop") val loop: Boolean = false,
    @field:Json(name = "playlistImageURL") val playlistImageURL: String?
) : Serializable

/**
 * One file of a playlist. status and timeStamp (playback position in ms) are the user's progress,
 * kept in the cache, not sent by the feed.
 */
data class AudioVideoFileData(
    @field:Json(name = "imageURL") val imageURL: String?,
    @field:Json(name = "length") val length: String = "",
    @field:Json(name = "title") val title: String = "",
    @field:Json(name = "url") val url: String,
    var status: AudioVideoStatus = AudioVideoStatus.NOT_STARTED,
    var timeStamp: Long = 0L
) : Serializable
