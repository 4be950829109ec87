/*
 * Binds FAQ posts to expandable rows through BaseAdapter. Which rows are open is held by position
 * in the adapter, not in the views, and every bind restores it. The fragment is called back to
 * scroll to a row, to show an image full-screen and to fetch the next page.
 */
package com.norvario.core.features.faq

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.recycler.BaseAdapter
import com.norvario.core.models.BlogItem
import com.synnapps.carouselview.ImageClickListener
import com.synnapps.carouselview.ImageListener
import java.util.Vector

/**
 * The FAQ's question rows: each shows the question's title and, once tapped, expands to its answer
 * (the post's HTML content in a WebView) and its images in a carousel. Tapping an image opens it in the
 * fragment's full-screen popup; binding the last row asks the fragment for the next page.
 */
class FAQAdapter(
    private val fragment: FAQFragment,
    private val mAct: CoordinatorActivity,
    recyclerView: RecyclerView,
    entries: Vector<BlogItem>?,
    layoutId: Int
) : BaseAdapter<FAQFragment.FAQViewHolder, BlogItem>(mAct, recyclerView, entries, layoutId) {

    // Positions of the rows that are open; kept here so recycled rows open or close as their item.
    private val expanded = HashSet<Int>()

    override fun instantiateViewHolder(parent: ViewGroup, viewType: Int): FAQFragment.FAQViewHolder {
        return FAQFragment.FAQViewHolder(getView(parent))
    }

    override fun onBind(holder: FAQFragment.FAQViewHolder, item: BlogItem, position: Int) {
        holder.header?.text = item.title
        // The answer loads as HTML with no base URL, and a post with no content loads an empty
        // page.
        holder.details?.loadDataWithBaseURL(null, item.content ?: "", "text/html", "UTF-8", null)

        // Images with neither size are dropped, so every index the carousel asks for has at least
        // one address, which the non-null assertion in the click listener relies on.
        val images = item.images?.filter { it.large != null || it.small != null } ?: listOf()
        if (images.isEmpty()) {
            holder.carouselView?.visibility = View.GONE
        } else {
            holder.carouselView?.visibility = View.VISIBLE
            // Thumbnails prefer the small image; the popup opened on click prefers the large one.
            holder.carouselView?.setImageListener(ImageListener { index, imageView ->
                Glide.with(mAct).load(images[index].small ?: images[index].large).into(imageView)
            })
            holder.carouselView?.setImageClickListener(ImageClickListener { index ->
                fragment.showImagePopup(images[index].large ?: images[index].small!!)
            })
            holder.carouselView?.setPageCount(images.size)
        }

        // A recycled holder may still show another row's state, so it is opened or closed here to
        // match this position.
        showExpanded(holder, expanded.contains(position))
        holder.itemView.contentDescription = "${item.title}. Double tap to expand."
        holder.itemView.setOnClickListener {
            // The click flips this position's entry in the set, then redraws the holder to match.
            val open = !expanded.contains(position)
            if (open) expanded.add(position) else expanded.remove(position)
            showExpanded(holder, open)
            // Only opening asks the fragment to scroll; closing leaves the list where it is.
            if (open) fragment.scrollToLocation(position)
        }

        // Reaching the last row loads the next page when the last page fetched says there is one
        // (entries shown from the cache have no page information).
        if (position == itemCount - 1 && fragment.blogFeed?.pagination?.next == true) fragment.getLastPosition(position)
    }

    private fun showExpanded(holder: FAQFragment.FAQViewHolder, open: Boolean) {
        holder.expandedView?.visibility = if (open) View.VISIBLE else View.GONE
        // The arrow is turned upside down while the row is open.
        holder.dropdownArrow?.rotation = if (open) 180f else 0f
    }
}
