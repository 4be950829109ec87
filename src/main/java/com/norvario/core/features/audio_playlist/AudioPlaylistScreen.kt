/*
 * Shows a scrolling playlist built from the view model's audioPlaylistFeed: a cover image, a
 * search filter over song titles, and one card per matching song with its number, status, length
 * and a playing or paused indicator. Tapping a card saves the playback position if audio is
 * playing, then sets the shared currentSong and nav states to open the song screen, marks the song
 * in progress and asks the view model to cache the list. Nothing is drawn until the feed has
 * songs, and the activity's stopLoading is called only on compositions that have songs.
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
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norvario.core.R
import com.norvario.core.components.BasicSpacer
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.AudioVideoFileData
import com.norvario.core.utility.ComposeGIF
import java.util.Locale

@Composable
fun AudioPlaylistScreen(
    context: Context,
    mAct: ManifestActivity,
    currentSong: MutableState<AudioVideoFileData?>,
    vm:AudioPlaylistViewModel,
    nav: MutableState<AudioPlayerNavigation>,
    searchText:MutableState<String>
){
    // Collecting the feed as state makes the screen recompose whenever the view model emits a new
    // list.
    val songs by vm.audioPlaylistFeed.collectAsState()

    // Returning here skips stopLoading, so the activity keeps its loading state while the list is
    // empty.
    if(songs.isEmpty()){
        return
    }

    // The height fraction is remembered across recompositions and starts at full height.
    val containerHeight = remember{mutableStateOf(1f)}
    mAct.stopLoading()

    // Outside the song screen, when an audio source exists, the column is reduced to 90% height;
    // this code only ever lowers the value, so it stays at 0.9 for as long as it is remembered.
    if(nav.value != AudioPlayerNavigation.SongScreen && vm.currentAudioSource != null){
        containerHeight.value = 0.9f
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(containerHeight.value)
            .background(Color.LightGray)
            .padding(start = 25.dp, top = 2.dp, end = 25.dp, bottom = 2.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        BasicSpacer(8)

        // The view model's cover is used when present; otherwise the app icon drawable fills the
        // same square, clipped frame.
        if(vm.audioPlaylistCover != null){
            AsyncImage(
                model = vm.audioPlaylistCover,
                contentDescription = "Playlist",
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(35.dp))
                    .background(Color.Black)
            )
        }else {
            val imagePainter = painterResource(R.drawable.androidappicon)
            Image(
                painter = imagePainter,
                contentDescription = "Playlist",
                contentScale = ContentScale.FillWidth,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(35.dp))
                    .background(Color.Black)
            )
        }

        BasicSpacer()



        // This first pass only checks whether any title matches, so the message can appear above
        // the cards. The match is a case-insensitive substring test using the English locale, and
        // an empty search matches every title because contains("") is true.
        var hasResults = false
        for(i in songs.indices){
            val song = songs[i]
            val existsInPlaylist =
                song.title
                    .lowercase(Locale.ENGLISH)
                    .contains(
                        searchText.value
                            .lowercase(Locale.ENGLISH)
                    )

            if(existsInPlaylist){
                hasResults = true
                break
            }
        }

        // The message is limited to non-empty searches; with empty text every title matches
        // anyway.
        if(!hasResults && searchText.value.isNotEmpty()){
            Text("No Results Found", fontSize = 16.sp)
        }

        // This second pass draws cards only for matching songs, but i still indexes the full list,
        // so numbering keeps the original order: if only the third song matches, its card reads
        // "3.".
        for(i in songs.indices) {
            val song = songs[i]
            val existsInPlaylist =
                song.title
                    .lowercase(Locale.ENGLISH)
                    .contains(
                        searchText.value
                            .lowercase(Locale.ENGLISH)
                    )

            if(existsInPlaylist){
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The position of the current track is cached before switching, and
                            // only while playback is active.
                            if (vm.isPlaying.value)
                                vm.cacheMillis()

                            currentSong.value = song
                            nav.value = AudioPlayerNavigation.SongScreen
                            // The status is changed directly on the list element, and
                            // cacheAudioList is called after that change.
                            songs[i].status = AudioVideoStatus.IN_PROGRESS
                            vm.cacheAudioList()
                        },
                    shape = RoundedCornerShape(10.dp),
                ) {
                    Column {
                        Row(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(horizontal = 5.dp, vertical = 0.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "${i +1}. ${songs[i].title}",
                                modifier = Modifier
                                    .padding(3.dp)
                                    .weight(1f)
                            )

                            // The current song is identified by comparing titles, so every song
                            // sharing that title shows the animated indicator while playing or the
                            // tinted paused image otherwise.
                            if(songs[i].title == vm.currentSong.value?.title && vm.isPlaying.value){
                                ComposeGIF(
                                    context,
                                    modifier = Modifier
                                        .padding(3.dp),
                                    gifResource = R.drawable.playing_soundwave
                                )
                            }else if(songs[i].title == vm.currentSong.value?.title && !vm.isPlaying.value ){

                                val playPainter = painterResource(R.drawable.playing_soundwave_paused)
                                Image(
                                    painter = playPainter,
                                    "Play Button",
                                    modifier = Modifier
                                        .padding(3.dp),
                                    colorFilter = ColorFilter.tint(color = Color.Black)
                                )
                            }
                        }

                        // The second row shows the status title in the status's own colour on the
                        // left and the song length in gray on the right.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text(
                                text = songs[i].status.statusTitle,
                                modifier = Modifier.padding(5.dp),
                                color = songs[i].status.color
                            )

                            Text(
                                text = songs[i].length,
                                modifier = Modifier.padding(5.dp),
                                color = Color.Gray
                            )
                        }
                    }
                }

                // The spacer follows each visible card only, so filtered-out songs leave no gaps.
                BasicSpacer(5)
            }
        }

    }
}
