/*
 * Plays a playlist of videos inside a Compose view, using one VideoPlaylistViewModel per feed URL
 * whose nav string chooses between the searchable list and the player. Tapping a card calls
 * openVideo, which sets the current video, prepares and starts the player, and switches nav to
 * "videoScreen". A back press calls closeVideo, which caches, releases and clears the player and
 * switches nav back. The lifecycle callbacks reach the same model through the vm field: onPause
 * records whether playback was running and pauses, onResume restarts only in that case, and
 * onDestroy releases everything.
 */
package com.norvario.core.features.video_playlist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.components.BasicSpacer
import com.norvario.core.components.ComposeSearchBar
import com.norvario.core.features.audio_playlist.AudioVideoStatus
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.AudioVideoFileData
import com.norvario.core.models.viewModelProviderFactoryOf
import com.norvario.core.utility.OCVArgs
import java.util.Locale

/**
 * Host of the video playlist: the list of videos (cover, search, numbered cards with status and
 * length) or, once one is chosen, its player (VideoScreen). Back on the player returns to the list,
 * keeping the video's position.
 *
 * Arguments: "url" (playlist feed), "subtypes" ("noAutoplay", "hideSearch"/"noSearch").
 */
class VideoPlaylistFragment : OCVFragment() {

    /**
     * Assigned on every composition. It stays null until the first one runs, and until then the
     * back and lifecycle callbacks do nothing.
     */
    var vm: VideoPlaylistViewModel? = null

    /**
     * The view comes from onCreateView below, so these base-class hooks have nothing to do.
     */
    override fun setLayoutID() {}

    override fun onViewInflated() {}

    override fun onClick(v: View?) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ComposeView {
        val composeView = ComposeView(requireContext())
        // Loading starts here and is stopped by PlaylistScreen only once the feed holds at least
        // one video.
        mAct.startLoading()
        // Disposes the composition when the fragment's view lifecycle is destroyed, not merely
        // when the view is detached.
        composeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        composeView.setContent {
            // "url" is required, because the non-null cast throws when it is absent. "subtypes"
            // may be missing and then stays null.
            val url = arguments.get("url") as String
            val subtypes = arguments.get("subtypes") as ArrayList<String>?
            val model = viewModel<VideoPlaylistViewModel>(
                key = url,
                factory = viewModelProviderFactoryOf { VideoPlaylistViewModel(mAct as ManifestActivity, url, subtypes) }
            )
            // The model is keyed by the feed URL, so every composition and every new view for the
            // same URL reuses one instance and its player. The factory runs only when no instance
            // exists yet. vm is refreshed so the callbacks outside Compose see that instance.
            vm = model
            // Any other nav value shows the list.
            if (model.nav.value == "videoScreen") {
                Column(Modifier.fillMaxSize().background(Color.Black)) {
                    VideoScreen(model)
                    // The title sits under the player; with no current video it is empty.
                    Text(
                        text = model.currentVid.value?.title ?: "",
                        color = Color.White,
                        fontSize = 18.sp,
                        modifier = Modifier.padding(16.dp)
                    )
                }
            } else {
                PlaylistScreen(model)
            }
        }
        return composeView
    }

    /**
     * The status is written on the item itself, so its card reads IN_PROGRESS when the list comes
     * back. The player is prepared for the video's URL and started before nav flips, so the next
     * composition shows a player that is already running.
     */
    private fun openVideo(model: VideoPlaylistViewModel, video: AudioVideoFileData) {
        model.currentVid.value = video
        video.status = AudioVideoStatus.IN_PROGRESS
        model.initVidScreen(requireContext(), video.url)
        model.cacheVideo()
        model.playVid()
        model.nav.value = "videoScreen"
    }

    private fun closeVideo(model: VideoPlaylistViewModel) {
        // The position is cached before the player goes away.
        model.cacheVideo()
        model.releaseAll()
        // Clearing the player state makes onPause skip caching while the list is shown.
        model.exoPlayer.value = null
        model.nav.value = "playlistScreen"
    }

    @Composable
    private fun PlaylistScreen(model: VideoPlaylistViewModel) {
        // Both are collected as Compose state, so the list redraws whenever the view model
        // publishes a new feed or cover.
        val videos by model.videoPlaylistFeed.collectAsState()
        val cover by model.videoPlaylistCover.collectAsState()
        // The search text is held in this composition and handed to the search bar as state.
        // Reading its value below refilters the cards whenever it changes.
        val searchText = remember { mutableStateOf("") }
        // Nothing is drawn, and loading keeps showing, until the feed has a video.
        if (videos.isEmpty()) return
        mAct.stopLoading()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.LightGray)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 25.dp, vertical = 2.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The bar is shown unless either subtype is present; with no subtypes at all it is
            // shown.
            if (model.subtypes?.contains("hideSearch") != true && model.subtypes?.contains("noSearch") != true) {
                ComposeSearchBar(activity = mAct as ManifestActivity, text = searchText)
            }
            BasicSpacer(8)
            if (cover.isNotEmpty()) {
                AsyncImage(
                    model = cover,
                    contentDescription = "Playlist",
                    contentScale = ContentScale.FillWidth,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(35.dp))
                        .background(Color.Black)
                )
                BasicSpacer()
            }
            // The query and the titles are both lowercased with the English locale, so matching
            // ignores case. An empty query matches every title.
            val query = searchText.value.lowercase(Locale.ENGLISH)
            // The notice appears only when a non-empty query matches no title. The loop below then
            // draws no cards.
            if (query.isNotEmpty() && videos.none { it.title.lowercase(Locale.ENGLISH).contains(query) }) {
                Text("No Results Found", fontSize = 16.sp)
            }
            // Numbers come from the position in the whole feed, not among the matches, so
            // filtering leaves gaps. For example, the query "b" over titles A, B, C shows only "2.
            // B".
            videos.forEachIndexed { i, video ->
                if (video.title.lowercase(Locale.ENGLISH).contains(query)) {
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { openVideo(model, video) },
                        shape = RoundedCornerShape(10.dp)
                    ) {
                        Text(text = "${i + 1}. ${video.title}", modifier = Modifier.padding(8.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            // Each status carries its own label and colour.
                            Text(text = video.status.statusTitle, color = video.status.color, modifier = Modifier.padding(5.dp))
                            Text(text = video.length, color = Color.Gray, modifier = Modifier.padding(5.dp))
                        }
                    }
                    BasicSpacer(5)
                }
            }
        }
    }

    // Back on the player returns to the list (the activity hands back presses to its fragments).
    override fun onBackPressed(): Boolean {
        // Returns false, leaving the press to the activity, when there is no model yet or the list
        // is already showing.
        val model = vm ?: return false
        if (model.nav.value != "videoScreen") return false
        closeVideo(model)
        return true
    }

    override fun onPause() {
        super.onPause()
        val model = vm ?: return
        // Captured before pauseVid runs, so it reflects the state the user left. onResume restarts
        // playback only when this is true.
        model.wasPlayingBeforeOnPause.value = model.exoPlayer.value?.isPlaying == true
        model.pauseVid()
        // The player state is null after closeVideo, so caching happens only while a video is
        // open.
        if (model.exoPlayer.value != null) model.cacheVideo()
    }

    override fun onResume() {
        super.onResume()
        if (vm?.wasPlayingBeforeOnPause?.value == true) vm?.playVid()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Whatever the model still holds is released when the fragment itself is destroyed.
        vm?.releaseAll()
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment = VideoPlaylistFragment()
            fragment.setCoordinatorAct(activity)
            // All arguments travel as one serialized OCVArgs under the key "args".
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.setArguments(bundle)
            return fragment
        }
    }
}
