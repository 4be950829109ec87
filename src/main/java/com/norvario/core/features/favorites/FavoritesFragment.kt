/*
 * Shows the user's favorites as a Compose list inside a fragment, with an optional search bar, and
 * tells the host activity when the cached favorites changed while the fragment lived. onCreate
 * takes a snapshot of the "Favorites" list that TransactionCoordinator holds for the activity's
 * manifest key, and onDestroy loads it again and compares the two. onCreateView builds a
 * ComposeView that gets a FavoritesViewModel, collects its feature list and renders FavoritesList.
 * Each FavoriteCard forwards its clicks to the handler from favoriteClickHandler. useSearch is set
 * from the "subtypes" argument during composition, before FavoritesList reads it.
 */
package com.norvario.core.features.favorites

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.components.ComposeSearchBar
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.viewModelProviderFactoryOf
import com.norvario.core.utility.OCVArgs

class FavoritesFragment : OCVFragment() {

    /**
     * Set in onCreate before super.onCreate and read in onDestroy as the baseline for the change
     * check.
     */
    lateinit var beginningFavorites : List<String>
    /**
     * Read by FavoritesList. It is only ever switched to false, and only when the "subtypes"
     * argument contains "noSearch".
     */
    var useSearch : Boolean = true

    override fun setLayoutID() {

    }

    override fun onViewInflated() {

    }

    override fun onClick(v: View?) {
    }

    companion object {
        /**
         * Attaches the coordinator activity and stores args in a new Bundle under "args" before
         * handing the fragment back as a BaseFragment.
         */
        @JvmStatic
        fun newInstance(args : OCVArgs, activity: CoordinatorActivity) : BaseFragment {
            val f = FavoritesFragment()
            f.setCoordinatorAct(activity)
            val b = Bundle()
            b.putSerializable("args", args)
            f.setArguments(b)
            return f
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        icicle: Bundle?
    ): ComposeView {
        setHasOptionsMenu(true)
        val view = ComposeView(requireContext())
        // The composition is disposed when the view tree's lifecycle owner is destroyed, so it
        // follows the fragment's view lifecycle.
        view.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        view.setContent {
            val modelFactory = favoritesViewModelInitializer(this)
            // The view model is looked up under the key "Favorites", so recompositions reuse the
            // stored instance and the factory is not applied again.
            val vm = viewModel<FavoritesViewModel>(
                factory = viewModelProviderFactoryOf(modelFactory),
                key = "Favorites"
            )
            // Each new emission of featureList recomposes the list with the new value.
            val mfeatures = vm.featureList.collectAsState()
            @Suppress("UNCHECKED_CAST")
            if ((arguments.get("subtypes") as List<Any>?)?.contains("noSearch") == true) {
                useSearch = false
            }
            Column {
                FavoritesList(features = mfeatures.value, onFavorite = favoriteClickHandler(vm))
            }
        }
        return view
    }

    @Composable
    fun FavoritesList(features : List<FavoriteFeature>, onFavorite : (FavoriteFeature) -> Unit) {
        // The query survives recomposition and is shared by the search bar and
        // favoritesListContent.
        val search = remember { mutableStateOf("") }
        if (useSearch) {
            // The host must be a ManifestActivity, or this cast throws.
            ComposeSearchBar(activity = mAct as ManifestActivity, text = search)
        }
        LazyColumn(modifier = Modifier.padding(10.dp).background(Color(0xFFEEEEEE)), content = favoritesListContent(search, features, this, onFavorite))
    }

    @Composable
    fun FavoriteCard(feature : FavoriteFeature, onFavorite: (FavoriteFeature) -> Unit) {
        val c = CardDefaults.cardColors(containerColor = Color.White)
        Card(shape = RoundedCornerShape(14.dp), colors = c,modifier = Modifier
            .padding(horizontal = 0.dp, vertical = 6.dp)
            .fillMaxWidth().clickable(
                onClick = { onFavorite(feature) }
            )
        ) {
            favoriteCardContent(feature)
        }
    }

    override fun onCreate(icicle: Bundle?) {
        // snapshot of the cached favorites, compared again in onDestroy
        val faves = TransactionCoordinator.getInstance().load<List<String>>("Favorites", mAct.manifestKey)
        beginningFavorites = faves ?: listOf()

        super.onCreate(icicle)
    }

    override fun onDestroy() {
        val contentsNew = TransactionCoordinator.getInstance().load<List<String>>("Favorites", mAct.manifestKey) ?: listOf()

        // if contents have changed, notify the activity
        if (!beginningFavorites.containsAll(contentsNew) || !contentsNew.containsAll(beginningFavorites)) {
            // If the manifest puts favorites in the tab bar, the manifest is rebuilt. If that flag
            // is off or the manifest is null, the favorites listeners are triggered instead.
            if ((mAct as ManifestActivity).manifest?.favoritesUseTabbar == true) {
                (mAct as ManifestActivity).rebuildNewManifest()
            } else {
                (mAct as ManifestActivity).triggerFavoritesListeners()
            }
        }

        // The activity is notified before the superclass tears the fragment down.
        super.onDestroy()
    }

}
