/*
 * Builds the playback screen for the selected playlist track. It shows the artwork, the title with
 * a loop marker, a progress slider with timestamps, the rewind, play/pause and skip controls, and
 * a volume slider. On first composition it either resumes the track already playing or starts the
 * current one, using a cached URL keyed by the view model's feed URL to tell which. While playing,
 * a polling loop writes the shared scrubValue, a 0..1 fraction of audioLength in milliseconds,
 * which the slider, timestamps and skip buttons also read or write. A local scrubbing flag keeps
 * the loop from overwriting the slider during a drag.
 */
package com.norvario.core.features.audio_playlist

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.norvario.core.R
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.components.BasicSpacer
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.AudioVideoFileData
import com.norvario.core.utility.MarqueeText
import com.norvario.core.utility.VolumeSlider
import com.norvario.core.utility.floatToPercentString
import com.norvario.core.utility.getColor
import com.norvario.core.utility.milliToHumanReadableTime
import kotlinx.coroutines.delay

/**
 * currentSong must hold a song on entry, because its value is force-unwrapped for the start-up
 * cache write and the artwork choice; the title and the play/pause lookup read vm.currentSong
 * instead.
 */
@Composable
fun SongScreen(
    context: Context,
    mAct: ManifestActivity,
    currentSong: MutableState<AudioVideoFileData?>,
    vm: AudioPlaylistViewModel
) {
    // True from the first onValueChange of a drag until onValueChangeFinished; while it is set,
    // the polling loop leaves scrubValue to the user.
    val scrubbing = remember { mutableStateOf(false) }

    // Holds the URL of the song last started from this screen for the current feed, or whatever
    // load returns when nothing was stored; it is compared with the current song in the start-up
    // effect.
    val cache = TransactionCoordinator.getInstance().load<String>(
        "previousSongFromAudioPlaylist",
        vm.feedURL
    )

    // Read from the view model once, when first composed, and kept in a state holder that is
    // handed to completeAudioFile at the end of a track.
    val audioLength: MutableState<Int> = remember { mutableStateOf(vm.getAudioLength(context)) }
    // Keyed on Unit, so this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // Example: track A is cached and still playing when the screen reopens on A, so it
        // resumes; opening B, or reopening A while paused, takes the else branch and starts
        // playback afresh.
        if(currentSong.value?.url == cache && vm.isPlaying.value) {
            //ON NEXT SONG AND THE CLICKED SONG IS ALREADY PLAYING -> RESUME AUDIO
            vm.resumeAudio()
        } else {
            vm.playAudioOnSongScreenInit()
            // The URL is cached only after playback starts, so the next visit with the same song
            // while it plays takes the resume branch.
            TransactionCoordinator.getInstance().cache("previousSongFromAudioPlaylist", vm.feedURL, currentSong.value!!.url)
        }
    }
    Column(modifier = Modifier
        .fillMaxSize()
        .background(Color(android.graphics.Color.parseColor("#EEEEEE")))
        .padding(25.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally)
    {
        //MARK: - IMAGE VIEW
        if(!currentSong.value!!.imageURL.isNullOrEmpty()) {
            // Artwork fallback order: the song's own image URL, then the playlist cover, then the
            // bundled app icon; an empty image URL counts as missing.
            AsyncImage(
                model = currentSong.value!!.imageURL,
                contentDescription = "Song Image",
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(35.dp))
                    .background(color = Color.Black),
                contentScale = ContentScale.FillWidth,
            )
        }
        else if (vm.audioPlaylistCover != null) {
            // Used only when the song has no usable image URL.
            AsyncImage(
                model = vm.audioPlaylistCover,
                contentDescription = "Song Image",
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(35.dp))
                    .background(color = Color.Black),
                contentScale = ContentScale.FillWidth,
            )
        }
        else {
            // Shown only when neither the song image nor the playlist cover is available.
            Image(
                painterResource(R.drawable.androidappicon), "Song Image",
                contentScale = ContentScale.FillWidth,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(35.dp))
                    .background(color = Color.Black)
            )
        }
        BasicSpacer()
        //MARK: - SONG TITLE
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the marquee take the width left over, so the loop badge beside it
            // stays visible for long titles.
            MarqueeText(vm.currentSong.value!!.title, 24,Modifier.weight(1f))
            // The loop badge appears only while vm.loop is set.
            if(vm.loop) {
                BasicSpacer(10)
                Image(
                    painterResource(R.drawable.audio_loop), "Audio Loop ON",
                    modifier = Modifier
                        .size(30.dp)
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(color = Color(getColor("#CCCCCC")))
                )
            }
        }
        BasicSpacer()

        //MARK: - SLIDER
        // set sliderValue to currentPosition (ms) / audioLength.value

        LaunchedEffect(key1 = vm.isPlaying.value) {
            // The effect restarts whenever isPlaying changes, and the loop ends once playback
            // stops, so progress updates only during playback. Example: position 30000 ms of a
            // 120000 ms track gives scrubValue 0.25.
            while(vm.isPlaying.value) {
                if(!scrubbing.value) {
                    // Treats 1f or more as the end of the track: playback is paused, progress
                    // reset to 0, and completion handled once. A value just under 1f never
                    // triggers this branch.
                    if (vm.scrubValue.value >= 1f) {
                        vm.pauseAudio()
                        vm.scrubValue.value = 0f
                        // Completion gets the activity, the context, the song holder and the
                        // length holder after playback has been paused and progress reset.
                        vm.completeAudioFile(mAct, context, currentSong, audioLength)
                    } else {
                        vm.scrubValue.value = vm.getCurrentPosition().toFloat() / audioLength.value.toInt()
                    }
                }
                // With a 500 ms cadence the slider and the current timestamp lag the player by up
                // to half a second.
                delay(500L)
            }
        }

        val colors = SliderDefaults.colors(
            thumbColor = Color.Black,
            activeTrackColor = Color.Black,
            inactiveTrackColor = Color.LightGray
        )

        // Each drag step sets scrubbing, moves scrubValue to the dragged fraction and calls
        // pauseAudioForScrubbing; seeking waits for the drag to end.
        Slider(
            value = vm.scrubValue.value,
            onValueChange = {
                scrubbing.value = true
                vm.scrubValue.value = it
                vm.pauseAudioForScrubbing()
            },
            modifier = Modifier.clearAndSetSemantics {
                // Replaces the slider's semantics with a single description built from the current
                // fraction, so screen readers announce the progress as a percentage.
                this.contentDescription = "Audio Track " + floatToPercentString(vm.scrubValue.floatValue) + " complete"
            },
            onValueChangeFinished = {
                scrubbing.value = false
                val time = (vm.scrubValue.value * audioLength.value.toFloat()).toInt()
                if(vm.isPlaying.value) {
                    // Example: releasing at 0.5 on a 180000 ms track seeks to 90000 ms; while
                    // playing, the seek is followed by pause and resume, and when paused only the
                    // seek is made.
                    vm.seekTo(time)
                    vm.pauseAudio()
                    vm.resumeAudio()
                }
                else {
                    vm.seekTo(time)
                }
             },
            colors = colors
        )
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top)
        {
            // Derived from scrubValue rather than the player, so during a drag the label shows the
            // dragged time; 0.25 of 120000 ms gives 30000 ms.
            val currentAudioTimeStamp: String = milliToHumanReadableTime((vm.scrubValue.value * audioLength.value.toFloat()).toInt())
            val totalLength: String = milliToHumanReadableTime(audioLength.value)
            Text(text = currentAudioTimeStamp, Modifier
                .weight(0.5f)
                .semantics {
                    this.contentDescription = "Current Timestamp: " + currentAudioTimeStamp
                },
                textAlign = TextAlign.Start
            )
            Text(text = totalLength, Modifier
                .weight(0.5f)
                .semantics {
                    this.contentDescription = "Current Audio Length: " + totalLength
                },
                textAlign = TextAlign.End
            )
        }
        BasicSpacer(15)

        //MARK: - PPF
        Row(Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Rewind target is the current position minus 15000 ms; example: at 10000 ms the
            // target is -5000, which is below 1, so playback seeks to 0.
            val rewindIcon = painterResource(id = R.drawable.go_backward_15_sec)
            Icon(rewindIcon, "rewind 15 seconds",
                modifier = Modifier
                    .size(35.dp)
                    .background(
                        color = Color(android.graphics.Color.parseColor("#cccccc")),
                        shape = CircleShape
                    )
                    .clickable {
                        // REWIND BUTTON
                        val rewindTime = vm.getCurrentPosition() - (15 * 1000)
                        // In the clamped case scrubValue is recomputed from the position read
                        // back, whether or not audio is playing.
                        if(rewindTime < 1) {
                            vm.seekTo(0)
                            val time = vm.getCurrentPosition().toFloat()
                            vm.scrubValue.value = time / audioLength.value.toInt()
                        }
                        else {
                            // While playing, the seek is wrapped in pause and resume and
                            // scrubValue is left to the polling loop; when paused the loop is not
                            // running, so scrubValue is set here.
                            if(vm.isPlaying.value) {
                                vm.pauseAudio()
                                vm.seekTo(rewindTime)
                                vm.resumeAudio()
                            }
                            else {
                                vm.seekTo(rewindTime)
                                val time = vm.getCurrentPosition().toFloat()
                                vm.scrubValue.value = time / audioLength.value.toInt()
                            }
                        }
                    }
            )
            BasicSpacer(20)
            // Icon and spoken label both follow isPlaying, so they flip on the recomposition after
            // a toggle.
            val resourceID = if(vm.isPlaying.value) R.drawable.pause else R.drawable.play
            val buttonContentDescription = if(vm.isPlaying.value) "pause" else "play"
            IconButton(onClick = {
                val model = vm.audioPlaylistFeed.value.firstOrNull { it.url == vm.currentSong.value!!.url }
                if(model?.status != AudioVideoStatus.IN_PROGRESS && vm.subtypes.contains("noAutoplay") && model != null) {
                    // For feeds whose subtypes include noAutoplay, the matching feed entry is
                    // marked IN_PROGRESS on the first press; no change is made when no entry
                    // matches the current URL.
                    model.status = AudioVideoStatus.IN_PROGRESS
                }
                if(vm.isPlaying.value) {
                    vm.pauseAudio()
                }
                else {
                    vm.resumeAudio()
                }
            },  modifier = Modifier
                .size(70.dp)
                .background(
                    color = Color(android.graphics.Color.parseColor("#cccccc")),
                    shape = CircleShape
                ),
                content = {
                    Icon(painterResource(id = resourceID), buttonContentDescription,
                        modifier = Modifier
                            .size(50.dp)
                    )
                }
            )
            BasicSpacer(20)
            // Skip target is the current position plus 15000 ms, clamped to the track length.
            val skipIcon = painterResource(id = R.drawable.go_forward_15_sec)
            Icon(skipIcon, "fastforward 15 seconds",
                modifier = Modifier
                    .size(35.dp)
                    .background(
                        color = Color(android.graphics.Color.parseColor("#CCCCCC")),
                        shape = CircleShape
                    )
                    .clickable {
                        //SKIP BUTTON
                        val skipTime = vm.getCurrentPosition() + (15 * 1000)
                        // Example: at 110000 ms of a 120000 ms track the target is 125000, so
                        // playback seeks to 120000; if that position is read back, scrubValue
                        // becomes 1f, which the polling loop treats as the end of the track.
                        if(skipTime >= audioLength.value.toInt()) {
                            vm.seekTo(audioLength.value.toInt())
                            val time = vm.getCurrentPosition().toFloat()
                            vm.scrubValue.value = time / audioLength.value.toInt()
                        }
                        else {
                            // As with rewind, playing audio is paused, moved and resumed, and the
                            // polling loop refreshes scrubValue.
                            if(vm.isPlaying.value) {
                                vm.pauseAudio()
                                vm.seekTo(skipTime)
                                vm.resumeAudio()
                            }
                            else {
                                vm.seekTo(skipTime)
                                val time = vm.getCurrentPosition().toFloat()
                                // When paused, scrubValue is set here from the position read back
                                // after the seek.
                                vm.scrubValue.value = time / audioLength.value.toInt()
                            }
                        }
                    }
            )
        }
        //MARK: - Volume Slider
        VolumeSlider()
    }
}
