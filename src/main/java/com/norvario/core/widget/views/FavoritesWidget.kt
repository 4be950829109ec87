/*
 * Renders the favourites widget as a Compose view inside a fragment. onCreateView parses the
 * FavoritesWidgetFeed payload, overlays the entry for the activity's language by reflection, loads
 * the cached favourite ids into a Compose state and builds the screen from them. A listener on the
 * ManifestActivity, kept for the fragment's whole life, reloads that state, which recomposes the
 * screen. Tapping an icon runs its feature, and the placeholder or the edit button pushes the
 * selector fragment.
 */
package com.norvario.core.widget.views

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.components.FeatureIconsColorManager
import com.norvario.core.components.FeatureIconsGrid
import com.norvario.core.features.favorites.FavoritesFragment
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.FeatureObject
import com.norvario.core.models.WidgetPayload
import com.norvario.core.transactions.Delegate
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair
import com.norvario.core.utility.getColor
import com.norvario.core.utility.getColorByPriorityList
import com.norvario.core.widget.models.FavoritesWidgetFeed
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.lang.reflect.Field

/**
 * Shows the user's favourite features (cached under "Favorites"/manifest key) as a row of icons
 * that run them. With none chosen yet it shows the payload's placeholder text; that text, or the
 * edit button under the icons, opens the favourites selector (FavoritesFragment), whose changes
 * come back through the activity's favourites listeners.
 */
class FavoritesWidget : OCVFragment() {

    private val TAG = "FavoritesWidget - "

    /**
     * Compose state, so each time loadFavorites replaces the list the screen switches between the
     * placeholder and the icon grid without further calls.
     */
    private val favorites = mutableStateOf<List<FeatureObject>>(emptyList())

    // Reloads the favourites whenever the selector reports a change
    private val favoritesListener = Delegate { loadFavorites() }

    companion object {
        /**
         * Builds the fragment with its coordinator activity and stores the OCVArgs under "args" in
         * its arguments bundle.
         */
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment = FavoritesWidget()
            fragment.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.setArguments(bundle)
            return fragment
        }
    }

    /**
     * Registered in onCreate and removed in onDestroy, so the listener lives exactly as long as
     * the fragment object and the activity stops reaching into it once it is destroyed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (mAct as ManifestActivity).addFavoritesListener(favoritesListener)
    }

    /**
     * The listener is removed before super.onDestroy, while mAct is still the ManifestActivity it
     * was added to.
     */
    override fun onDestroy() {
        (mAct as ManifestActivity).removeFavoritesListener(favoritesListener)
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): ComposeView {
        // The payload JSON must be a String under "payload"; if it is missing or of another type,
        // the cast throws and the view is never built.
        val json = arguments.get("payload") as String
        val activity = mAct as ManifestActivity
        val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            .adapter(FavoritesWidgetFeed::class.java)
        // A JSON null payload makes the !! throw, so a valid object is required here.
        val payload: WidgetPayload = adapter.fromJson(json)!!
        // A translation entry parses with the feed's defaults (iconType "icon", noSearch false,
        // ...) where it says nothing; values equal to these defaults are not copied, so they
        // don't undo the payload's own settings.
        val defaults = adapter.fromJson("{}")!!
        //Apply the translation for the current language
        val languageCode = activity.languageCode
        // English and languages without an entry keep the payload untouched. For "es" with an "es"
        // key present, that entry's fields are overlaid.
        if (languageCode != "en" && payload.translationObject?.containsKey(languageCode) == true) {
            try {
                val translation = payload.translationObject?.get(languageCode)
                // The fields are read from the translation's runtime class, which is parsed by the
                // same adapter and so matches the payload's fields one for one.
                val fields: Array<Field>? = translation?.javaClass?.declaredFields
                if (fields != null) {
                    //Copy every non-empty translated value onto the payload
                    for (field in fields) {
                        // Needed because the data class's backing fields are private.
                        field.isAccessible = true
                        val value = field.get(translation)
                        // A field is copied only when it is non-null, is not the translation map
                        // itself, is not an empty string and differs from the parsed defaults. For
                        // example, a translation that sets only placeholderText copies just that,
                        // while its default iconType leaves the payload's own value in place.
                        if (value != null && field.name != "translation" && !(value is String && value == "") && value != field.get(defaults)) {
                            field.set(payload, value)
                        }
                    }
                }
            } catch (e: Exception) {
                // Any reflection failure stops the copying. Fields already copied stay set, and
                // the rest keep the payload's values.
                Log.e("Translation", e.message ?: "Error with translating features")
            }
        }
        // The cast works because the adapter above always yields a FavoritesWidgetFeed.
        val widgetFeed = payload as FavoritesWidgetFeed

        // Loaded before composition, so the first frame already shows the cached favourites rather
        // than the placeholder.
        loadFavorites()

        return ComposeView(requireContext()).apply {
            // Disposes the composition when the view tree's lifecycle owner is destroyed, so
            // recreating the fragment's view builds a new one.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                FavoritesScreen(widgetFeed)
            }
        }
    }

    /**
     * Reads the cached favourite IDs and keeps those the manifest still holds, in the order they
     * were chosen; each feature is stamped with its manifest key.
     */
    private fun loadFavorites() {
        // Without a manifest the list is left as it was, since ids cannot be resolved.
        val manifest = (mAct as ManifestActivity).manifest ?: return
        // No cached entry for this manifest key yields an empty list, so the placeholder is shown.
        val ids = TransactionCoordinator.getInstance().load<List<String>>("Favorites", mAct.manifestKey) ?: listOf()
        // Ids the manifest no longer holds are dropped: cached ["a","b","c"] with "b" gone gives
        // [a, c]. The featureID is set on the manifest's own FeatureObject, so the runner and the
        // grid see the id it was stored under.
        favorites.value = ids.mapNotNull { id -> manifest.features[id]?.apply { featureID = id } }
    }

    /**
     * Opens the favourites selector; the payload's noSearch and noSubmenus become its subtypes.
     */
    private fun openSelector(feed: FavoritesWidgetFeed) {
        // The selector receives only the options that are switched on. With both flags false, an
        // empty list goes out.
        val subtypes = ArrayList<String>()
        if (feed.noSearch) subtypes.add("noSearch")
        if (feed.noSubmenus) subtypes.add("noSubmenus")
        val args = OCVArgs(
            SerialPair("title", "Favorites"),
            SerialPair("toolbar", true),
            SerialPair("subtypes", subtypes)
        )
        // FragmentCoordinator shows the selector. Its edits return through the activity's
        // favourites listeners rather than through a result here.
        FragmentCoordinator.getInstance().newFragment(FavoritesFragment.newInstance(args, mAct))
    }

    /**
     * The colours are resolved on each composition from lists that run from the payload's own
     * colour to a fixed fallback. The circle colour additionally falls back to the button colour
     * before the manifest's primary colour.
     */
    @Composable
    fun FavoritesScreen(feed: FavoritesWidgetFeed) {
        val manifest = (mAct as ManifestActivity).manifest
        val backgroundColor = Color(getColor(getColorByPriorityList(listOf(feed.backgroundHex, "#FFFFFF"))))
        val textColor = Color(getColor(getColorByPriorityList(listOf(feed.textHex, "#000000"))))
        val buttonColor = Color(getColor(getColorByPriorityList(listOf(feed.buttonHex, manifest?.primaryHex, "#000000"))))
        val circleColor = Color(getColor(getColorByPriorityList(listOf(feed.circleHex, feed.buttonHex, manifest?.primaryHex, "#000000"))))
        // Without a text colour the placeholder text stands out on the button colour
        val buttonTextColor = if (!feed.textHex.isNullOrBlank()) textColor
            else if (mAct.isLightColor(buttonColor.toArgb())) Color.Black else Color.White

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(backgroundColor),
            contentAlignment = Alignment.Center
        ) {
            // Reading favorites.value here subscribes this composition, so a reload after the
            // selector closes redraws the box.
            if (favorites.value.isEmpty()) {
                Text(
                    text = feed.placeholderText,
                    color = buttonTextColor,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .padding(20.dp)
                        .background(buttonColor, RoundedCornerShape(10.dp))
                        .clickable { openSelector(feed) }
                        .padding(horizontal = 20.dp, vertical = 12.dp)
                )
            } else {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Every icon gets the same three colours, whatever the feature.
                    val colorManager = object : FeatureIconsColorManager {
                        override fun getTextColor(feature: FeatureObject): Color = textColor
                        override fun getIconColor(feature: FeatureObject): Color = buttonColor
                        override fun getCircleColor(feature: FeatureObject): Color = circleColor
                    }
                    // The grid fills the height it is given: the edit button is measured first, so it stays on screen
                    Box(modifier = Modifier.weight(1f)) {
                        // Each tapped icon is run through ManifestActionRunner with the manifest
                        // read at the top of this composition.
                        FeatureIconsGrid(
                            favorites.value,
                            colorManager,
                            null,
                            favorites.value.size,
                            feed.iconTypeEnum,
                            48,
                            false,
                            true
                        ) { feature ->
                            ManifestActionRunner.getInstance().runFeature(manifest, feature)
                        }
                    }
                    // Opens the same selector as the placeholder, with the same subtypes taken
                    // from the payload.
                    Text(
                        text = "Edit Favorites",
                        color = textColor,
                        fontSize = 14.sp,
                        modifier = Modifier
                            .clickable { openSelector(feed) }
                            .padding(8.dp)
                    )
                }
            }
        }
    }

    override fun setLayoutID() {

    }

    override fun onViewInflated() {

    }

    override fun onClick(v: View?) {
    }
}
