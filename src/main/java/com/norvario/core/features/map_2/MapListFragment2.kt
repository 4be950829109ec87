/*
 * Shows the shared map feed's pins in a RecyclerView and routes taps either to a manifest feature
 * or to MapDetailFragment. The list is built in onViewInflated and rebuilt whenever the page
 * becomes visible or resumes, each time from a fresh snapshot of filteredPins or points and with a
 * new adapter. The detail-related arguments this page received are forwarded unchanged to the
 * detail screen, together with the pin and the feed.
 */
package com.norvario.core.features.map_2

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.recycler.BaseAdapter
import com.norvario.core.base.recycler.BaseViewHolder
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.MapPoint
import com.norvario.core.models.MapV4Feed
import com.norvario.core.models.parseMapExtra
import com.norvario.core.utility.OCVArgs
import org.json.JSONObject
import java.util.Vector

/**
 * The list page of the map screen: the feed's pins (only the filtered ones while the map's search
 * & filter is applied) with their pin-type marker, title and subtitle or address. A tap opens the
 * pin's feature, or its detail screen, as on the map.
 * @param args mapFeed (MapV4Feed, shared with the map page), toolbar, detailButton,
 * detailButtons, formDetailID
 */
class MapListFragment2 : OCVFragment() {

    private lateinit var mapFeed: MapV4Feed
    /**
     * Looked up lazily on first use, which comes only after the layout is inflated.
     */
    private val recycler by lazy { findViewById<RecyclerView>(R.id.map_list_recycler) }
    private val emptyView by lazy { findViewById<TextView>(R.id.map_list_empty) }

    override fun setLayoutID() {
        layoutID = R.layout.map_list_frag2
    }

    override fun onClick(v: View?) {}

    override fun onViewInflated() {
        mapFeed = arguments["mapFeed"] as MapV4Feed
        recycler.layoutManager = LinearLayoutManager(mAct)
        bindList()
        finishLoading()
    }

    /** The map page filters the shared feed, so the list is rebuilt each time it is shown. */
    @Deprecated("Deprecated in Java")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The hint can arrive before the view exists or before onViewInflated has set mapFeed, so
        // both are checked first.
        if (isVisibleToUser && view != null && this::mapFeed.isInitialized) {
            bindList()
        }
    }

    /** Back from a pin's detail, where it may have become a favourite, the list is rebuilt too. */
    override fun onResume() {
        super.onResume()
        if (this::mapFeed.isInitialized) bindList()
    }

    private fun bindList() {
        // The pins are copied into a new Vector, so later filtering of the feed does not change
        // the list until the next rebuild.
        val pins = Vector(if (mapFeed.isFiltering) mapFeed.filteredPins else mapFeed.points)
        emptyView.visibility = if (pins.isEmpty()) View.VISIBLE else View.GONE
        object : BaseAdapter<PinViewHolder, MapPoint>(mAct, recycler, pins, R.layout.map_list_item2) {
            override fun createViewHolder(v: View): PinViewHolder = PinViewHolder(v)

            override fun onBind(holder: PinViewHolder, item: MapPoint, position: Int) {
                holder.title.text = item.title
                // The second line prefers the subtitle, falls back to the address, and is hidden
                // when both are empty.
                val second = if (!item.subtitle.isNullOrEmpty()) item.subtitle else item.address
                holder.subtitle.text = second ?: ""
                holder.subtitle.visibility = if (second.isNullOrEmpty()) View.GONE else View.VISIBLE
                // The list uses the same per-type marker bitmap as the map, with an untyped pin
                // looked up under the empty name.
                holder.pin.setImageBitmap(mapFeed.getPinType(item.pinType ?: "").getMarker(mAct.resources))
                // The star follows the item's favorited flag, which the detail screen's toggle
                // changes.
                holder.favorite.visibility = if (item.favorited) View.VISIBLE else View.GONE
                // As on the map: a pin the user dropped has no detail
                holder.itemView.setOnClickListener { if (item.pinType != "userGenerated") openDetail(item) }
            }
        }
    }

    private fun openDetail(mapMarker: MapPoint) {
        // Same rule as the map page: a pin whose extra names a manifest feature runs it.
        val (isFeature, featureID) =
            try {
                val feature = parseMapExtra(JSONObject(mapMarker.extra.toString()).toString())
                (feature?.featureID != null) to (feature?.featureID ?: "")
            } catch (e: java.lang.Exception) {
                false to "page"
            }

        // When there is no manifest, or the feature's ID is not in it, the tap does nothing and no
        // detail opens.
        if (isFeature) {
            (mAct as ManifestActivity).manifest?.let { manifest ->
                manifest.features?.get(featureID)?.let { feature ->
                    ManifestActionRunner.getInstance().runFeature(manifest, feature)
                }
            }
            return
        }

        // detailButton, detailButtons and formDetailID are passed on exactly as this page received
        // them, possibly null.
        FragmentCoordinator.getInstance().newFragment(
            MapDetailFragment.newInstance(
                OCVArgs(
                    android.util.Pair("item", mapMarker),
                    android.util.Pair("feed", mapFeed),
                    android.util.Pair("detailButton", arguments["detailButton"]),
                    android.util.Pair("detailButtons", arguments["detailButtons"]),
                    android.util.Pair("formDetailID", arguments["formDetailID"])
                ),
                mAct
            ) as Fragment
        )
    }

    /**
     * Its views are lateinit and are set in bindViews, so they must not be read before that runs.
     */
    inner class PinViewHolder(itemView: View) : BaseViewHolder(itemView) {
        lateinit var pin: ImageView
        lateinit var title: TextView
        lateinit var subtitle: TextView
        lateinit var favorite: ImageView

        override fun bindViews() {
            pin = findViewById(R.id.map_list_pin)
            title = findViewById(R.id.map_list_title)
            subtitle = findViewById(R.id.map_list_subtitle)
            favorite = findViewById(R.id.map_list_favorite)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment =
            MapListFragment2().also {
                it.setCoordinatorAct(activity)
                it.setArguments(Bundle().also { bundle ->
                    bundle.putSerializable("args", args)
                })
            }
    }
}
