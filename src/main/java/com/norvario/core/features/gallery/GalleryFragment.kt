/*
 * Shows a gallery feed as a searchable two-column grid of image cards. The "feed" argument is
 * either an https URL, downloaded through GalleryController, or the feed's JSON itself, parsed
 * with Moshi. The result may be sorted by title and is then handed to build() on the UI thread.
 * build() wires a BaseAdapter and a search box that filters it. Tapping an image opens
 * GalleryDetailFragment at that position, and onResume clears the search text.
 */
package com.norvario.core.features.gallery

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.recycler.BaseAdapter
import com.norvario.core.base.recycler.BaseViewHolder
import com.norvario.core.error.OCVLog
import com.norvario.core.models.GalleryFeed
import com.norvario.core.models.GalleryItem
import com.norvario.core.parsers.GalleryController
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.Serializable
import java.util.Locale
import java.util.Vector

class GalleryFragment : OCVFragment() {
    override fun setLayoutID() {
        layoutID = R.layout.gallery_frag
    }

    var data: GalleryFeed? = null
    var subtypes: List<String>? = null
    /**
     * Set only in build() from the feed's entries and given to the adapter as its item list, so
     * reading it before build() runs throws.
     */
    lateinit var entries: Vector<GalleryItem>

    override fun onClick(view: View) {}
    override fun onViewInflated() {
        // The loading indicator started here is stopped at the end of build().
        mAct.startLoading()
        val feed = arguments["feed"] as String

        getFeed(feed)
    }

    private fun getFeed(url: String) {
        // Read before branching so both the alphabetical sort check and the detail-screen
        // arguments see the same subtypes.
        subtypes = arguments["subtypes"] as List<String>?
        if (url.startsWith("https://")) {
            val controller = GalleryController(mAct)
            // The delegate receives the downloaded feed, and build() is posted with runOnUiThread
            // because it touches views.
            controller.download(url, object : ReturnDelegate<GalleryFeed> {
                override fun receive(value: GalleryFeed?) {
                    if (value != null) {
                        data = value
                        subtypes?.apply {
                            if (this.contains("alphaAZ")) {
                                // The sort compares lowercased titles, so "beta" and "Alpha" end
                                // up as "Alpha", "beta" instead of uppercase-first order.
                                data!!.entries = data!!.entries.sortedBy { it.title!!.lowercase() }
                            }
                        }
                        mAct.runOnUiThread {
                            build()
                        }
                    } else {
                        // Inside the delegate this call resolves to its own error override below,
                        // so a null feed is logged through OCVLog rather than throwing like
                        // Kotlin's top-level error().
                        error("GalleryFeed Request Returned Null")
                    }
                }

                override fun error(error: String) {
                    OCVLog.e("OCV - Key not found", error)
                }
            })
        } else {
            // Anything that is not an https URL is treated as the feed's JSON itself
            try {
                val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
                val jsonAdapter: JsonAdapter<GalleryFeed> =
                    moshi.adapter(GalleryFeed::class.java)

                // build is scheduled only when parsing yields a non-null feed; exceptions from
                // parsing fall into the catch below.
                data = jsonAdapter.fromJson(url)
                subtypes?.apply {
                    if (this.contains("alphaAZ")) {
                        data!!.entries = data!!.entries.sortedBy { it.title!!.lowercase() }
                    }
                }
                if (data != null) {
                    mAct.runOnUiThread {
                        build()
                    }
                }
            } catch (e: Exception) {}
        }
    }

    private fun build() {
        findViewById<LinearLayout>(R.id.searchBar).setBackgroundColor(mAct.navBarColor)
        entries = Vector(data!!.entries)
        val recycler = findViewById<RecyclerView>(R.id.gallery_recycler)
        // Two columns; the even/odd margin logic in onBind relies on this span count.
        recycler.layoutManager = GridLayoutManager(mAct, 2)
        val adapter = object : BaseAdapter<PhotoViewHolder, GalleryItem>(
            mAct,
            recycler,
            entries,
            R.layout.photo_item_list
        ) {
            override fun instantiateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
                return PhotoViewHolder(getView(parent))
            }

            // Case-insensitive substring match against any category or the title, e.g. filter
            // "park" matches an item with category "City Parks" even if its title lacks it.
            override fun inFilter(item: GalleryItem, filter: String): Boolean {
                return item.categories!!.any {
                    it.lowercase(Locale.ENGLISH).contains(filter.lowercase(Locale.ENGLISH))
                } || item.title!!.lowercase(Locale.ENGLISH).contains(filter.lowercase(Locale.ENGLISH))
            }

            override fun onBind(holder: PhotoViewHolder, item: GalleryItem, position: Int) {
                // Glide is tied to this fragment's lifecycle and loads the small image variant
                // into the card.
                Glide.with(this@GalleryFragment).load(item.image!!.small).into(holder.image!!)
                holder.title!!.text = item.title
                if (holder.linearLayout != null)
                    holder.linearLayout!!.contentDescription =
                        "${item.title}. Double tap to activate."
                holder.image!!.setOnClickListener {
                    // Opens the detail screen with the adapter's header and items, the tapped
                    // position as index, and the fragment's subtypes; adFeed is forwarded only
                    // when extend is true.
                    FragmentCoordinator.getInstance().newFragment(
                        GalleryDetailFragment.newInstance(
                            OCVArgs(
                                SerialPair("title", header),
                                SerialPair("items", items),
                                SerialPair("subtypes", subtypes as Serializable?),
                                SerialPair("index", position),
                                SerialPair("adFeed", if (extend) arguments["adFeed"] as Serializable? else null),
                                SerialPair("extend", extend)
                            ), mAct
                        )
                    )
                }
                // The image is hidden from accessibility because the card container carries the
                // spoken title and tap hint.
                holder.image!!.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                val params = holder.linearLayout!!.layoutParams as GridLayoutManager.LayoutParams
                // Column-aware gutters: position 0 (left column) gets 8dp outside and 2dp inner
                // margin, position 1 (right column) gets 2dp inner and 8dp outside, so cards meet
                // with a 4dp gap.
                val isEven = (position % 2) == 0
                params.setMargins(
                    if (isEven) mAct.getDP(8) else mAct.getDP(2),
                    0,
                    if (isEven) mAct.getDP(2) else mAct.getDP(8),
                    0
                )
                holder.linearLayout!!.layoutParams = params
            }

        }
        val search = findViewById<EditText>(R.id.search)
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Each edit re-filters with the full text, then jumps to the top so the first
                // match is visible.
                adapter.filter(s.toString())
                recycler.scrollToPosition(0)
            }
        })
        mAct.stopLoading()
    }

    override fun onResume() {
        super.onResume()
        // Clearing the text fires afterTextChanged with an empty filter once build() has attached
        // the watcher; the safe call covers a missing view.
        findViewById<EditText>(R.id.search)?.setText("")
    }

    private inner class PhotoViewHolder(itemView: View) : BaseViewHolder(
        itemView
    ) {
        var image: ImageView? = null
        var linearLayout: View? = null
        var title: TextView? = null
        /**
         * Looks up the card's child views; the three fields stay null until this runs.
         */
        override fun bindViews() {
            image = findViewById(R.id.gallery_image)
            title = findViewById(R.id.gallery_title)
            linearLayout = findViewById(R.id.gallery_linear)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            // Builds the fragment with its coordinator activity set and the OCVArgs stored as a
            // serializable under "args".
            val fragment = GalleryFragment()
            fragment.setCoordinatorAct(activity)
            val argBundle = Bundle()
            argBundle.putSerializable("args", args)
            fragment.setArguments(argBundle)
            return fragment
        }
    }
}
