/*
 * Builds a tab-bar screen from the parsed app manifest. When the manifest has no tab bar, it makes
 * one whose first tab is the "manifestMenu" home entry, followed by feature IDs read from the
 * cached "Favorites" list. Each tab ID becomes a TabBarConfig holding a fragment, a title, an icon
 * and an optional inactive icon. These configs go to the TabBarLayout along with colors parsed
 * from the tab bar's hex strings. On resume, a cached weather flag can switch the pager to the
 * weather tab once.
 */
package com.norvario.core.manifest

import android.graphics.Color
import android.os.Bundle
import android.view.View
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.base.pager.TabBarLayout
import com.norvario.core.features.weather.WeatherFragment
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.manifest.runners.ManifestResourceRunner
import com.norvario.core.models.TabBarObject
import com.norvario.core.utility.OCVArgs

/**
 * A [com.norvario.core.base.BaseFragment] that holds a [com.norvario.core.base.pager.TabBarLayout] and fills its tabs
 * from the manifest's tab bar, or from the cached favorites when the manifest has no tab bar.
 */
class ManifestTabFragment : ManifestFragment() {
    /**
     * Stays null until onViewInflated finds the layout, which is why onResume reaches it through
     * safe calls.
     */
    var tabBarLayout: TabBarLayout? = null

    init {
        usesToolbar = false
        retainInstance = true
    }

    override fun setLayoutID() {
        layoutID = R.layout.tab_main_menu
    }

    override fun onViewInflated() {
        super.onViewInflated()

        retainInstance = true
        // Loading is started and frozen here, and this method unfreezes it only when no tab is
        // "manifestMenu".
        mAct.startLoading()
        mAct.blockLoadingChanges()

        var shouldAddAllFavoritesWithStar = false
        var tabBar = parser.appManifest!!.tabBar
        if (tabBar == null) {
            shouldAddAllFavoritesWithStar = true
            val tabBarTabs: MutableList<String> = mutableListOf<String>("manifestMenu")
            // The last argument works out to 1000 × 60 × 60 × 24 = 86,400,000 ms, which is 24
            // hours.
            val favoritedFeatures = TransactionCoordinator.getInstance().load<List<String>>("Favorites", mAct.manifestKey, 1000L * 60 * 60 * 24)
            // If nothing is cached, the bar holds only the home tab.
            tabBarTabs += favoritedFeatures ?: listOf<String>()
            tabBar = TabBarObject(tabs = tabBarTabs)
        }

        tabBarLayout = findViewById(R.id.tab_bar_layout) as TabBarLayout
        val barFragments = mutableListOf<TabBarConfig>()
        ManifestResourceRunner.getInstance().also { mrr ->
            for (tabID in tabBar!!.tabs) {
                var feature = parser.appManifest!!.features[tabID]
                // The star is applied only when the bar was built from favorites, and only to
                // existing features that have no image.
                if (feature != null && shouldAddAllFavoritesWithStar && (feature.image.isNullOrEmpty())) {
                    feature.image = "star"
                }
                // The home tab uses an adFeed ManifestFragment, and its homeImage is used as-is if
                // it contains "https", otherwise it is mapped through getMenuIcon. Feature tabs
                // prefer imageURL over the mapped image, and an empty inactive URL becomes null.
                // Every non-home tab ID must exist in features.
                barFragments += TabBarConfig(
                    if (tabID == "manifestMenu") ManifestFragment.newInstance(OCVArgs("adFeed", parser.appManifest!!.adsFeed), mAct) else ManifestActionRunner.getInstance().getFragmentFromFeature(feature, parser.appManifest, false)!!,
                    if (tabID == "manifestMenu") tabBar.homeText else feature!!.title!!,
                    if (tabID == "manifestMenu") if (tabBar.homeImage.contains("https")) tabBar.homeImage else mrr.getMenuIcon(tabBar.homeImage)!! else if (!mAct.isNullOrEmpty(feature!!.imageURL)) feature!!.imageURL!! else mrr.getMenuIcon(feature!!.image)!!,
                    if (tabID == "manifestMenu") if (!tabBar.homeInactiveImageURL.isNullOrEmpty()) tabBar.homeInactiveImageURL else null else if (!feature!!.inactiveImageURL.isNullOrEmpty()) feature!!.inactiveImageURL else null,
                    if (tabID == "manifestMenu") tabBar.homeInactiveImageURLUseTint else feature!!.inactiveImageURLUseTint
                )
            }
        }
        if (!tabBar!!.tabs.contains("manifestMenu")) {
            builder.setActivity(mAct)
            parser.setActivity(mAct)
            if (!mAct.isNullOrEmpty(parser.appManifest!!.defaultLat) && !mAct.isNullOrEmpty(parser.appManifest!!.defaultLong)) {
                APICoordinator.getInstance().lat = parser.appManifest!!.defaultLat!!.toDouble()
                APICoordinator.getInstance().lon = parser.appManifest!!.defaultLong!!.toDouble()
            }
            mAct.unblockLoadingChanges();
        }
        // Color.parseColor throws IllegalArgumentException on a malformed hex string.
        tabBarLayout!!.setFragments(barFragments, Color.parseColor(tabBar.backgroundHex), Color.parseColor(tabBar.selectedButtonHex), Color.parseColor(tabBar.unselectedButtonHex))
        tabBarLayout!!.pager.swipeable = false
        // usesToolbar is set false in init, so this hides the toolbar.
        mAct.findViewById<View>(R.id.toolbar_root).visibility = if (usesToolbar) View.VISIBLE else View.GONE
    }

    /**
     * Empty, so this fragment runs no manifest build of its own.
     */
    override fun activateManifestBuilder() {
    }

    override fun afterBuild() {
    }

    override fun onResume() {
        // The flag is reset to false after the first redirect, so only the first WeatherFragment
        // page is selected, and only once per cached true.
        tabBarLayout?.pager?.fragments?.forEachIndexed { index, page ->
            if (page is WeatherFragment) {
                val refresh = TransactionCoordinator.getInstance().load<Boolean>("Weather", "InitialRedirectTabbar")
                if(refresh == true){
                    tabBarLayout!!.pager.currentItem = index
                    TransactionCoordinator.getInstance().cache("Weather", "InitialRedirectTabbar", false)
                }
            }
        }
        super.onResume()
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val tmf = ManifestTabFragment()
            tmf.coordinatorAct = activity;

            val bundle = Bundle()
            bundle.putSerializable("args", args)
            tmf.setArguments(bundle)
            return tmf
        }
    }
}
