/*
 * Shows a Compose file gallery inside a fragment. onCreateView builds a ComposeView whose content
 * reads url and subtypes from the arguments, gets a view model for that url and shows its feed
 * under pull-to-refresh. Each card keeps its own viewed flag in Compose state and hands that state
 * object to the view model on click.
 */
package com.norvario.core.features.file_gallery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.components.BasicSpacer
import com.norvario.core.models.viewModelProviderFactoryOf
import com.norvario.core.utility.OCVArgs

class FileGalleryFragment: OCVFragment() {

    /**
     * Set only when the Compose content first runs; before that, clicks through FileCard or
     * FileCardCheckedListener are dropped by the ?. call.
     */
    var vm: FileGalleryViewModel? = null

    override fun setLayoutID() { }

    override fun onViewInflated() { }

    @Composable
    fun FileCard(fileGalleryItem: FileGalleryItem, subtypes: ArrayList<String>) {
        // Taken from the item only on this card's first composition, so later changes to
        // item.viewed don't reset it; the view model can still change it through the state it
        // receives.
        val fileViewed = remember { mutableStateOf(fileGalleryItem.viewed) }
        val cardShape = RoundedCornerShape(15.dp)
        Card(
            modifier = Modifier.fillMaxWidth(0.9f)
                .clickable {
                    vm?.onCardClicked(fileViewed, fileGalleryItem)
                },
            shape = cardShape,
            content = { fileCardContent(fileGalleryItem = fileGalleryItem, subtypes = subtypes, fileViewedCheckBox = fileViewed, fragment = this@FileGalleryFragment) }
        )
        BasicSpacer(5)
    }

    /*OCVFragment() Events*/
    override fun onClick(v: View?) { }

    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): ComposeView {
        val composeView= ComposeView(requireContext())
        // Loading is started before any content exists and stopped when the content lambda runs,
        // which also happens again each time that block recomposes.
        mAct.startLoading()
        //Dispose of Composition when lifecycle of fragment's view is destroyed
        composeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        
        composeView.setContent {
            mAct.stopLoading()
            // A missing subtypes entry becomes an empty list, while url has no fallback and must
            // be present as a String.
            val subtypes = (arguments.get("subtypes") ?: ArrayList<String>()) as ArrayList<String>
            val url = arguments.get("url") as String
            // The key is the url, so each url gets its own view model; the factory runs only when
            // none exists yet, so later subtypes do not reach an existing model.
            vm = viewModel<FileGalleryViewModel>(
                key = url,
                factory = viewModelProviderFactoryOf { FileGalleryViewModel(url, subtypes) }
            )
            val showTopBar = remember { mutableStateOf("") }
            // Reading the feed as state makes this block recompose whenever the feed emits.
            val feed = vm!!.fileGalleryFeed.collectAsState()
            val pullRefreshState = rememberPullToRefreshState()
            // The spinner follows the view model's isRefreshing, not a local flag.
            PullToRefreshBox(isRefreshing = vm!!.isRefreshing.value, onRefresh = { fileGalleryRefresh(fragment = this) }, modifier = Modifier.fillMaxSize(), state = pullRefreshState,
                content = { fileGalleryContent(fragment = this@FileGalleryFragment, subtypes = subtypes, showTopBar = showTopBar, feed = feed ) })
        }
        return composeView
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity) : BaseFragment {
            // The coordinator activity is set directly, and the whole OCVArgs is stored as one
            // serializable entry under "args".
            val fc = FileGalleryFragment()
            fc.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fc.setArguments(bundle)
            return fc
        }
    }

}
