/*
 * Holds one feed's list of audio files and drives a single MediaPlayer through it, with Compose
 * state (currentSong, isPlaying, scrubValue, searchText) shared with the UI. On construction a
 * coroutine fetches the feed, copies cached status and timestamps onto it by URL, re-caches it and
 * registers a local broadcast receiver. Each playback method releases the old player before
 * setAudioSource builds a new one. That player's completion listener either advances the playlist
 * or only marks the song screen finished. Status and position changes are written back through
 * cacheAudioList under the key "audioList" and feedURL.
 */
package com.norvario.core.features.audio_playlist

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.net.Uri
import android.os.Environment

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.AudioVideoFileData

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/*
ViewModel for all audio files as well as the song that is currently being played
 */

class AudioPlaylistViewModel(val mAct: ManifestActivity,
                             private val nav: MutableState<AudioPlayerNavigation>,
                             val feedURL: String,
                             subtypes: ArrayList<String>?
) : ViewModel() {
    /**
     * A null subtypes argument becomes an empty list, so the later contains("noAutoplay") check
     * never needs a null test.
     */
    val subtypes = subtypes ?: ArrayList()
    private val _audioPlaylistFileData = MutableStateFlow(listOf<AudioVideoFileData>())
    val audioPlaylistFeed: StateFlow<List<AudioVideoFileData>> = _audioPlaylistFileData
    /**
     * Songs are always matched to list entries by url, so with duplicate URLs find returns the
     * first entry.
     */
    val currentSong: MutableState<AudioVideoFileData?> = mutableStateOf(null)
    var currentAudioSource: MediaPlayer? = null
    var isPlaying = mutableStateOf(false)
    /**
     * Cached length in milliseconds; getAudioLength fills it only while it is null, and
     * initSongScreen and playNextAudio overwrite it from the new player.
     */
    var duration: Int? = null
    var audioPlaylistCover: String? = null
    var loop = false
    var searchText = mutableStateOf("")
    val scrubValue = mutableFloatStateOf(0F)

    //Set up the songScreen
    fun initSongScreen(uRL: String) {
        currentAudioSource?.release()
        currentSong.value = _audioPlaylistFileData.value.find { it.url == uRL }
        setAudioSource(mAct, nav, currentSong)
        // Null if MediaPlayer.create could not build a player for the URL.
        duration = currentAudioSource?.duration
    }

    //If the user returns to a song that is currently playing
    fun playAudioOnSongScreenInit() {
        currentAudioSource?.release()
        setAudioSource(mAct, nav, currentSong)
        // Resumes from the song's saved timeStamp in milliseconds, or 0 if none; the !! calls
        // throw if setAudioSource produced no player.
        currentAudioSource!!.seekTo(currentSong.value?.timeStamp?.toInt() ?: 0)
        currentAudioSource!!.start()
        isPlaying.value = true
    }

    //Plays the current song from a given time
    private fun playAudio(playFromMilli: Int) {
        currentAudioSource?.release()
        val fileData = _audioPlaylistFileData.value.find { it.url == currentSong.value!!.url }
        if (fileData != null) {
            // Replaying a completed file puts it back to IN_PROGRESS and persists that, so its
            // status does not stay COMPLETED while it plays.
            if (fileData.status == AudioVideoStatus.COMPLETED) {
                fileData.status = AudioVideoStatus.IN_PROGRESS
                cacheAudioList()
            }
        }
        setAudioSource(mAct, nav, currentSong)
        currentAudioSource!!.seekTo(playFromMilli)
        currentAudioSource!!.start()

        isPlaying.value = true
    }

    //Play the next song in the list and update the list
    private fun playNextAudio( context: Context, currentSongFromSongScreen: MutableState<AudioVideoFileData?>?, songScreenDuration: MutableState<Int>?) {

        //If this audio is looping, play the audio over and over
        if (loop) {
            // Looping restarts the same song at 0 and refreshes duration instead of moving through
            // the list.
            seekTo(0)
            playAudio(0)
            duration = currentAudioSource!!.duration
            return
        }

        //Find the song after the current one in the list
        val oldPlaylist = audioPlaylistFeed.value
        // Next index is the current index plus one; if no entry matches, indexOf(null) is -1 and
        // playback restarts at index 0. For a list of 3 songs with the current at index 2, the
        // result is 3, so the method returns and nothing changes.
        val nextAudioIndex = audioPlaylistFeed.value.find { it.url == currentSong.value?.url }.let { oldPlaylist.indexOf(it) + 1 }
        if(nextAudioIndex >= audioPlaylistFeed.value.size){ return }
        currentSong.value = audioPlaylistFeed.value[nextAudioIndex]
        // The song screen's state is updated only when it already shows a song.
        if (currentSongFromSongScreen?.value != null) { currentSongFromSongScreen.value = audioPlaylistFeed.value[nextAudioIndex] }

        currentAudioSource?.release()

        //Set the next song
        _audioPlaylistFileData.value[nextAudioIndex].status = AudioVideoStatus.IN_PROGRESS
        // The next song resumes from its saved timestamp, so a partly heard file continues where
        // it stopped.
        val currentSongData = _audioPlaylistFileData.value.find{ it.url == currentSong.value!!.url }
        playAudio((currentSongData?.timeStamp ?: 0L).toInt() )
        duration = currentAudioSource!!.duration
        // duration was just set from the new player, so getAudioLength returns it without creating
        // a temporary player.
        songScreenDuration?.run{ this.value = getAudioLength(context) }
        return
    }

    //Download the audio to the phone
    fun download(context: Context, url: String, title: String, analyticsID: String?) {
        // The title keeps only letters and digits, so "My Song #1" becomes "MySong1.mp3". The
        // saved file is prefixed with analyticsID, or with "null_" when it is null.
        val request = DownloadManager.Request(Uri.parse(url))
        request.setDescription("Downloading")
        request.setMimeType("audio/MP3")
        request.setTitle("${title.filter { it.isLetterOrDigit() }}.mp3")
        request.allowScanningByMediaScanner()
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "${analyticsID}_${title.filter { it.isLetterOrDigit() }}.mp3")
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?

        manager!!.enqueue(request)
    }

    //Gets the length of the audio file
    fun getAudioLength(context: Context): Int {
        // run executes the block synchronously; no coroutine is launched. A temporary player is
        // created and released only to read the length while duration is null.
        viewModelScope.run {
            if (duration == null) {
                val mediaPlayer = MediaPlayer.create(context, Uri.parse(currentSong.value?.url))
                duration = mediaPlayer.duration
                mediaPlayer.release()
            }
        }
        // Throws if duration is still null after the block.
        return duration!!
    }

    //Seek an audio file to a set time
    fun seekTo(msToSeekTo: Int) {
        currentAudioSource?.seekTo(msToSeekTo)
    }

    //Gets the current music's time to be displayed
    fun getCurrentPosition(): Int {
        return currentAudioSource?.currentPosition ?: 0
    }

    //Pause the music
    fun pauseAudio() {
        currentAudioSource?.pause()
        isPlaying.value = false
    }

    /**
     * Unlike pauseAudio, isPlaying stays true, so the UI keeps its playing state while the user
     * drags the scrubber.
     */
    fun pauseAudioForScrubbing() {
        currentAudioSource?.pause()
    }

    //Resume the music
    fun resumeAudio() {
        currentAudioSource?.start()
        isPlaying.value = true
    }

    //Set the audio source
    private fun setAudioSource(context: Context, nav: MutableState<AudioPlayerNavigation>, currentSong: MutableState<AudioVideoFileData?>) {
        // MediaPlayer.create returns null when it cannot prepare the source, hence the safe calls.
        currentAudioSource = MediaPlayer.create(context, Uri.parse(currentSong.value?.url))
        currentAudioSource?.setOnCompletionListener {
            try {
                // On the playlist screen, completion marks the song done and may advance. On the
                // song screen it only sets scrubValue to 1.0 for the UI to react to. Exceptions
                // are printed, not rethrown.
                if(nav.value == AudioPlayerNavigation.PlaylistScreen) { completeAudioFile(mAct, context, null,null
                )}
                else if(nav.value == AudioPlayerNavigation.SongScreen) {
                    scrubValue.value = 1.0F
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    //If the audio has been completed
    fun completeAudioFile(mAct: ManifestActivity, context: Context, currentSongFromSongScreen: MutableState<AudioVideoFileData?>?, songScreenDuration: MutableState<Int>?) {

        //Auto back out if auto play isn't allowed
        isPlaying.value = false
        // The finished song is rewound, marked COMPLETED with timestamp 0 and persisted, so a
        // replay starts from the beginning.
        currentAudioSource?.seekTo(0)
        val currentSongData = _audioPlaylistFileData.value.find { it.url == currentSong.value!!.url }
        currentSongData!!.status = AudioVideoStatus.COMPLETED
        currentSongData.timeStamp = 0L
        cacheAudioList()

        // Without the "noAutoplay" subtype, the search text is cleared and the next song plays;
        // otherwise the activity backs out.
        if(!subtypes.contains("noAutoplay")) {
            searchText.value = ""
            playNextAudio(context, currentSongFromSongScreen, songScreenDuration)
        }
        else { mAct.onBackPressed() }
    }

    //Release the audio player if necessary
    fun releaseAll() {
        currentAudioSource?.release()
        isPlaying.value = false
    }

    //Stores the current playback timestamp to the audio object
    fun cacheMillis() {
        // The player's current position becomes the matching file's timestamp before the whole
        // list is persisted.
        _audioPlaylistFileData.value.find { it.url == currentSong.value?.url }?.timeStamp = getCurrentPosition().toLong()
        cacheAudioList()
    }

    //Cache the audio list
    fun cacheAudioList() {
        val cm = TransactionCoordinator.getInstance()
        // This key pair is the one that init and the broadcast receiver load back.
        cm.cache("audioList", feedURL, _audioPlaylistFileData.value)
    }

    /**
     * Both are assigned inside the init coroutine, which can end early, so onCleared checks
     * isInitialized.
     */
    lateinit var bManager: LocalBroadcastManager
    lateinit var bReceiver: BroadcastReceiver
    init {
        viewModelScope.launch {
            // The URL is split at its last slash, so "a/b/42" gives base "a/b/" and id "42".
            // Without a slash, the base is empty and the id is the whole URL.
            val baseAddress = feedURL.substring(0, feedURL.lastIndexOf('/', feedURL.length) + 1)
            val loadingAPI = APICoordinator.createAPI(baseAddress)
            val id = feedURL.substring(feedURL.lastIndexOf('/', feedURL.length) + 1)
            // On a null result the coroutine ends, leaving the list empty and cover, loop and the
            // receiver unset.
            val feed = APICoordinator.orNull { loadingAPI.getAudioVideoPlaylistFeed(id).data } ?: return@launch
            _audioPlaylistFileData.value = feed.files
            val cache = TransactionCoordinator.getInstance().load<List<AudioVideoFileData>>("audioList", feedURL)
            // Cached status and timestamp override the fresh feed entries by URL; entries missing
            // from the cache keep the server values.
            for (file in _audioPlaylistFileData.value) {
                val cachedMatches = cache?.find { it.url == file.url }
                if (cachedMatches != null) {
                    file.status = cachedMatches.status
                    file.timeStamp = cachedMatches.timeStamp
                }
            }
            // Re-caching stores the merged list so the cache matches the current feed.
            cacheAudioList()
            if (feed.playlistImageURL != null) {
                audioPlaylistCover = feed.playlistImageURL.toString()
            }
            loop = feed.loop
            val SERVICE_ENDED = "com.norvario.core.manifest.ManifestActivity.SERVICE_ENDED"
            //Restore the playback state from the cache when the playback service ends
            bReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // The receiver re-applies cached progress, seeks the player to the current
                    // song's timestamp and sets scrubValue as a fraction. For example, 30000 of
                    // 120000 ms gives 0.25.
                    if (intent.action == SERVICE_ENDED) {
                        val cache2 = TransactionCoordinator.getInstance().load<List<AudioVideoFileData>>("audioList", feedURL)
                        for (file in _audioPlaylistFileData.value) {
                            val cachedMatches = cache2?.find { it.url == file.url }
                            if (cachedMatches != null) {
                                file.status = cachedMatches.status
                                file.timeStamp = cachedMatches.timeStamp
                            }
                        }

                        val c = audioPlaylistFeed.value.find { it.url == currentSong.value!!.url }
                        currentAudioSource!!.seekTo(c!!.timeStamp.toInt())
                        scrubValue.value = getCurrentPosition().toFloat() / getAudioLength(mAct)
                    }
                }
            }
            bManager = LocalBroadcastManager.getInstance(mAct)
            val intentFilter = IntentFilter()
            intentFilter.addAction(SERVICE_ENDED)
            // Registered with LocalBroadcastManager, so only in-process broadcasts reach it.
            bManager.registerReceiver(bReceiver, intentFilter)
        }
    }

    override fun onCleared() {
        // Unregisters only when init got far enough to register.
        if (::bManager.isInitialized) {
            bManager.unregisterReceiver(bReceiver)
        }
        super.onCleared()
    }
}
