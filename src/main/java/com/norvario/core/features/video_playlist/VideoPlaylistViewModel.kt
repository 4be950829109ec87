/*
 * Loads a video playlist feed, merges each entry's status and playback position with a cached copy
 * of the list, and drives one ExoPlayer through the entries. The init coroutine fetches the feed,
 * reads the cached list from a per-feed file, copies status and timeStamp across by matching url,
 * then saves the merged list through cacheVideo. initVidScreen releases any earlier player before
 * building one that seeks to the stored position. autoplay moves to the next entry, and cacheVideo
 * writes the current position into the list before caching it.
 */
package com.norvario.core.features.video_playlist

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.error.OCVLog
import com.norvario.core.features.audio_playlist.AudioVideoStatus
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.AudioVideoFileData
import java.io.ObjectInputStream
import java.net.URLEncoder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class VideoPlaylistViewModel(val mAct: ManifestActivity, val feedURL: String, var subtypes: ArrayList<String>?): ViewModel()  {

    var nav = mutableStateOf("playlistScreen")

    var wasPlayingBeforeOnPause = mutableStateOf(false)

    private val _videoPlaylistFileData = MutableStateFlow<List<AudioVideoFileData>>(listOf())
    val videoPlaylistFeed: StateFlow<List<AudioVideoFileData>> = _videoPlaylistFileData

    private val _videoPlaylistCover = MutableStateFlow<String>("")
    val videoPlaylistCover: StateFlow<String> = _videoPlaylistCover

    var playlistImage: String? = null

    val exoPlayer = mutableStateOf<ExoPlayer?>(null)

    val currentVid = mutableStateOf<AudioVideoFileData?>(null)

    init {
        viewModelScope.launch {
            // The base keeps its trailing slash, so "a/b/list" splits into base "a/b/" and name
            // "list".
            val baseURL = feedURL.substring(0, feedURL.lastIndexOf('/') + 1)
            val coreAPI = APICoordinator.createAPI(baseURL)
            val name  = feedURL.substringAfterLast('/')

            // getAudioVideoPlaylistFeed returns the playlist feed. Grab the files
            when (val videoPlaylistData = coreAPI.getAudioVideoPlaylistFeed(name)) {
                is APICoordinator.Internal -> {
                    // Only an Internal result fills the list; any other result ends the coroutine,
                    // so the cache is neither read nor written.
                    _videoPlaylistFileData.value = videoPlaylistData.data.files
                    if (videoPlaylistData.data.playlistImageURL != null) {
                        _videoPlaylistCover.value = videoPlaylistData.data.playlistImageURL.toString()
                        playlistImage = videoPlaylistData.data.playlistImageURL
                    }
                }
                else -> return@launch
            }

            val cacheStorage = TransactionCoordinator.getInstance()
            var cache: List<AudioVideoFileData>? = null
            // The name joins the package name, "videoList" and the URL-encoded feedURL, so each
            // feed has its own cache file.
            val cacheFilename = cacheStorage.activity.packageName +
                    "_" + URLEncoder.encode("videoList", "UTF-8") + "_" +
                    URLEncoder.encode(feedURL, "UTF-8")

            try {
                cacheStorage.activity.openFileInput(cacheFilename).use { fis ->
                    ObjectInputStream(fis).use { `is` ->
                        cache = `is`.readObject() as List<AudioVideoFileData>
                    }
                }
            } catch (e: Exception) {
                // Any failure to open or deserialize leaves cache null, which later marks every
                // unmatched entry NOT_STARTED instead of NEW.
                OCVLog.d(
                    "OCV - Caching Error",
                    "Couldn't read cache for " + URLEncoder.encode(
                        "videoList"
                    ) + "_" + URLEncoder.encode(feedURL)
                )
            }

            // Restore status and position from the cached playlist
            for (local in _videoPlaylistFileData.value) {
                // Entries are matched by url; a cached entry with null status becomes NEW.
                var matchFound = false
                for (cached in (cache ?: listOf())) {
                    if (local.url == cached.url) {
                        matchFound = true
                        local.status = cached.status ?: AudioVideoStatus.NEW
                        local.timeStamp = cached.timeStamp
                        break
                    }
                }

                // With no cache at all, an entry is NOT_STARTED. With a cache that lacks its url,
                // it is NEW. Either way it starts at position 0.
                if (!matchFound) {
                    local.status = if (cache == null) {
                        AudioVideoStatus.NOT_STARTED
                    } else {
                        AudioVideoStatus.NEW
                    }
                    local.timeStamp = 0L
                }
            }

            // Writes the merged list back, so the cache tracks the feed's current entries.
            cacheVideo()
        }
    }

    fun initVidScreen(context: Context, uRL: String) {
        // The old player is stopped and released, but exoPlayer still refers to it until the new
        // player is assigned below.
        releaseAll()
        val player = SimpleExoPlayer.Builder(context).build()
        // Create the MediaItem
        val mediaItem: MediaItem = MediaItem.fromUri(Uri.parse(uRL))
        player.setMediaItem(mediaItem)
        player.prepare()
        // Resumes from the position stored for this url; entries never played hold 0.
        _videoPlaylistFileData.value.find { it.url == uRL }?.timeStamp?.let { player.seekTo(it) }
        exoPlayer.value = player
    }

    // Move on to the next video of the playlist, if there is one
    fun autoplay() {
        // The finished video's position is reset, so replaying it starts from the beginning.
        _videoPlaylistFileData.value.find { it.url == currentVid.value?.url }?.timeStamp = 0L
        // indexOf compares with equals; a null or unlisted currentVid gives -1, so nextIndex 0
        // starts the first video. With three entries and the last one current, nextIndex is 3 and
        // nothing happens.
        val nextIndex = _videoPlaylistFileData.value.indexOf(currentVid.value) + 1
        if (nextIndex < _videoPlaylistFileData.value.size) {
            val nextVid = _videoPlaylistFileData.value[nextIndex]
            initVidScreen(mAct.baseContext, _videoPlaylistFileData.value[nextIndex].url)

            currentVid.value = nextVid
            currentVid.value!!.status = AudioVideoStatus.IN_PROGRESS

            cacheVideo()
        }
    }

    fun cacheVideo() {
        // Stores the player's position, or 0 when no player exists, in the entry whose url matches
        // currentVid.
        _videoPlaylistFileData.value.find { it.url == currentVid.value?.url }?.timeStamp =
            exoPlayer.value?.currentPosition ?: 0

        val cacheStorage = TransactionCoordinator.getInstance()
        cacheStorage.cache(
            "videoList",
            feedURL,
            _videoPlaylistFileData.value
        )
    }

    fun releaseAll() {
        try {
            // Before any player exists, the !! throws and the catch only prints it.
            exoPlayer.value!!.stop()
            exoPlayer.value!!.release()
        } catch (e: Exception) {
            println("Video Player releaseAll() Unnecessary Exception : $e")
        }
    }

    fun playVid() {
        // Calls play only when a player exists and is not already playing.
        if (exoPlayer.value != null && !exoPlayer.value!!.isPlaying) {
            exoPlayer.value!!.play()
        }
    }

    fun pauseVid() {
        if (exoPlayer.value != null && exoPlayer.value!!.isPlaying) {
            exoPlayer.value!!.pause()
        }
    }
}
