/*
 * Draws a Compose UI inside the fragment's view and switches between the playlist and the player
 * by the value of nav. The view model is built once per feed url from the activity, nav, url and
 * subtypes, and is stored in vm so lifecycle callbacks can reach it. Entering the song screen
 * prepares the current file only when its url changes. onPause caches the playback position, and
 * onDestroy calls releaseAll.
 */
package com.norvario.core.features.audio_playlist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.components.ComposeSearchBar
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.viewModelProviderFactoryOf
import com.norvario.core.utility.OCVArgs

/**
 * Host of the audio playlist (feature type "68"): the playlist screen with its search bar and a bar
 * for the file being played, or the song screen of the chosen file. Back on the song screen returns
 * to the playlist; playback position is saved when the screen is left.
 *
 * Arguments: "url" (playlist feed), "subtypes" ("noAutoplay", "hideSearch"/"noSearch").
 */
class AudioPlaylistFragment : OCVFragment() {

    /**
     * vm is set during composition, so it is null until the first composition; onPause and
     * onDestroy use ?. for that reason.
     */
    var vm: AudioPlaylistViewModel? = null
    // Lives with the fragment, because the view model holds it to know which screen is shown.
    val nav = mutableStateOf(AudioPlayerNavigation.PlaylistScreen)

    /**
     * This is empty because onCreateView returns a ComposeView it builds itself, not a layout
     * inflated by ID.
     */
    override fun setLayoutID() {}

    override fun onViewInflated() {}

    override fun onClick(v: View?) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ComposeView {
        val composeView = ComposeView(requireContext())
        // Loading stops once the playlist has files (AudioPlaylistScreen).
        mAct.startLoading()
        // Disposes the composition when the view tree's lifecycle is destroyed, so it does not
        // outlive the fragment's view.
        composeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        composeView.setContent {
            // The url argument is required: without it the cast to String fails. The url is also
            // the key of the view model, so each feed gets its own model.
            val url = arguments.get("url") as String
            val subtypes = arguments.get("subtypes") as ArrayList<String>?
            val model = viewModel<AudioPlaylistViewModel>(
                key = url,
                factory = viewModelProviderFactoryOf { AudioPlaylistViewModel(mAct as ManifestActivity, nav, url, subtypes) }
            )
            vm = model
            // Reading nav.value here subscribes the composition, so any assignment to nav
            // recomposes into the other screen. The bar, Back and the view model all assign it.
            when (nav.value) {
                AudioPlayerNavigation.PlaylistScreen -> PlaylistContent(model)
                AudioPlayerNavigation.SongScreen -> {
                    val songURL = model.currentSong.value?.url
                    // remember keyed on songURL calls prepareSongScreen once on entering the song
                    // screen and again only when the current song's url changes. Leaving for the
                    // playlist drops the remembered value, so each return calls it again.
                    remember(songURL) {
                        prepareSongScreen(model, songURL)
                        songURL
                    }
                    SongScreen(requireContext(), mAct as ManifestActivity, model.currentSong, model)
                }
            }
        }
        return composeView
    }

    /**
     * Opens the chosen file in the player, unless it is the file already playing (the song screen
     * then only resumes it).
     */
    private fun prepareSongScreen(model: AudioPlaylistViewModel, songURL: String?) {
        // With no current song there is nothing to prepare.
        if (songURL == null) return
        // The last played url is read from TransactionCoordinator, keyed by the feed. For example,
        // when the bar reopens the file that is playing, previous equals songURL, isPlaying is
        // true and a source exists, so initSongScreen is skipped. If that file was paused,
        // initSongScreen runs again.
        val previous = TransactionCoordinator.getInstance().load<String>("previousSongFromAudioPlaylist", model.feedURL)
        if (songURL == previous && model.isPlaying.value && model.currentAudioSource != null) return
        model.initSongScreen(songURL)
    }

    @Composable
    private fun PlaylistContent(model: AudioPlaylistViewModel) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Either subtype hides the search bar.
            if (!model.subtypes.contains("hideSearch") && !model.subtypes.contains("noSearch")) {
                ComposeSearchBar(activity = mAct as ManifestActivity, text = model.searchText)
            }
            // weight(1f) gives the list the remaining height, which keeps the now-playing bar at
            // the bottom.
            Column(modifier = Modifier.weight(1f)) {
                AudioPlaylistScreen(requireContext(), mAct as ManifestActivity, model.currentSong, model, nav, model.searchText)
            }
            // The file that is loaded in the player: tapping the bar opens its song screen.
            val current = model.currentSong.value
            // The bar needs both a current song and a loaded audio source.
            if (current != null && model.currentAudioSource != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color((mAct as ManifestActivity).appColor))
                        .clickable { nav.value = AudioPlayerNavigation.SongScreen }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Text and icon are black on a light app colour and white on a dark one.
                    val textColor = if (mAct.isLightColor((mAct as ManifestActivity).appColor)) Color.Black else Color.White
                    Text(
                        text = current.title,
                        color = textColor,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    // The toggle reads isPlaying when tapped, so it always does the opposite of
                    // the current state.
                    IconButton(onClick = {
                        if (model.isPlaying.value) model.pauseAudio() else model.resumeAudio()
                    }) {
                        Icon(
                            painter = painterResource(if (model.isPlaying.value) R.drawable.pause else R.drawable.play),
                            contentDescription = if (model.isPlaying.value) "pause" else "play",
                            tint = textColor,
                            modifier = Modifier.size(28.dp)
                        )
                    }
                }
            }
        }
    }

    // Back on the song screen returns to the playlist (the activity hands back presses to its fragments).
    override fun onBackPressed(): Boolean {
        // On the playlist screen this returns false, so the activity handles Back itself.
        if (nav.value != AudioPlayerNavigation.SongScreen) return false
        nav.value = AudioPlayerNavigation.PlaylistScreen
        return true
    }

    override fun onPause() {
        super.onPause()
        // Keeps the position of the file being played, so it resumes from there next time.
        if (vm?.currentSong?.value != null && vm?.currentAudioSource != null) vm?.cacheMillis()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs when the fragment itself is destroyed, not only its view; vm is null here if the
        // view never composed.
        vm?.releaseAll()
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment = AudioPlaylistFragment()
            fragment.setCoordinatorAct(activity)
            // The OCVArgs travels serialized in the bundle under "args".
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.setArguments(bundle)
            return fragment
        }
    }
}
