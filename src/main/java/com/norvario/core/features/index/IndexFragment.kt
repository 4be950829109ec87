/*
 * Lists every feature of the activity's loaded manifest in a scrolling list and lets a tap run it.
 * When the view is inflated, the feature map is turned into key-sorted IndexEntry rows, which an
 * anonymous BaseAdapter binds into IndexViewHolder rows from the index_item layout. Each click
 * hands the manifest and the feature to ManifestActionRunner. The host must be a ManifestActivity,
 * because the activity is cast to one both when the list is built and on every tap.
 */
package com.norvario.core.features.index

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.recycler.BaseAdapter
import com.norvario.core.base.recycler.BaseViewHolder
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.FeatureObject
import com.norvario.core.utility.OCVArgs

/**
 * Developer index: every feature of the loaded manifest, by key, with its title and type. A tap
 * runs the feature as the main screen would.
 */
class IndexFragment : OCVFragment() {

    override fun onViewInflated() {
        val manifest = (mAct as ManifestActivity).manifest
        // Keys are sorted ignoring case, so "about", "Alerts" and "Map" come in that order. A
        // missing manifest or feature map gives an empty list, and the empty message is shown
        // instead.
        val entries = manifest?.features?.entries
            ?.sortedBy { it.key.lowercase() }
            ?.map { IndexEntry(it.key, it.value) }
            ?: listOf()

        val recycler = findViewById(R.id.index_list) as RecyclerView
        recycler.layoutManager = LinearLayoutManager(mAct)
        (findViewById(R.id.index_empty) as TextView).visibility = if (entries.isEmpty()) View.VISIBLE else View.GONE

        object : BaseAdapter<IndexViewHolder, IndexEntry>(mAct, recycler, entries, R.layout.index_item) {
            override fun instantiateViewHolder(parent: ViewGroup, viewType: Int): IndexViewHolder {
                return IndexViewHolder(getView(parent))
            }

            override fun onBind(holder: IndexViewHolder, item: IndexEntry, position: Int) {
                // A feature with no title shows its key, so a feature with key "news" and no type
                // reads "news | type none" as its detail line.
                holder.title!!.text = item.feature.title ?: item.key
                holder.detail!!.text = item.key + " | type " + (item.feature.type ?: "none")
                holder.itemView.setOnClickListener {
                    // The manifest is read again at tap time rather than captured when the list
                    // was built.
                    ManifestActionRunner.getInstance().runFeature((mAct as ManifestActivity).manifest, item.feature)
                }
            }
        }
    }

    override fun setLayoutID() {
        layoutID = R.layout.index_frag
    }

    override fun onClick(v: View?) {
    }

    class IndexEntry(val key: String, val feature: FeatureObject)

    class IndexViewHolder(itemView: View) : BaseViewHolder(itemView) {
        var title: TextView? = null
        var detail: TextView? = null
        override fun bindViews() {
            title = itemView.findViewById(R.id.index_title)
            detail = itemView.findViewById(R.id.index_detail)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment = IndexFragment()
            fragment.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.setArguments(bundle)
            return fragment
        }
    }
}
