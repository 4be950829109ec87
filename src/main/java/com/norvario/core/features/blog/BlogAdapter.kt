/*
 * Binds BlogItem cells for PaginatedBlogFragment and reads the fragment's language, layout type,
 * cell aspect, header and paging fields on every bind, so a change to them shows at the next bind.
 * A tap converts the adapter's whole item list with getOCVItems and opens the tapped position in
 * InmateDetailFragment or PageFragment. Paging also runs from onBind: it changes the fragment's
 * page counter and loading view, then calls parseFeed(true).
 */
package com.norvario.core.features.blog

import android.view.View
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.recycler.BaseAdapter
import com.norvario.core.features.inmate_search.InmateDetailFragment
import com.norvario.core.features.page.PageFragment
import com.norvario.core.models.BlogItem
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Vector

/**
 * The cells of a [PaginatedBlogFragment]: each entry's title and summary in the language picked in
 * the fragment (the entry's translation when it has one, else its own text), its date and first
 * image. Tapping a cell opens the entry as a page (with the whole list for the previous/next
 * arrows); its "more" button shares it. Binding the last cell of the plain feed (no search text)
 * asks the fragment for the next page when the last response said there is one.
 */
class BlogAdapter(
    private val fragment: PaginatedBlogFragment,
    private val mAct: CoordinatorActivity,
    recyclerView: RecyclerView,
    entries: Vector<BlogItem>,
    layoutId: Int
) : BaseAdapter<PaginatedBlogFragment.BlogViewHolder, BlogItem>(mAct, recyclerView, entries, layoutId) {

    /**
     * Month names are always English whatever the device locale: full month name, unpadded day,
     * four-digit year.
     */
    private val dateFormat = SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH)

    override fun createViewHolder(v: View): PaginatedBlogFragment.BlogViewHolder =
        PaginatedBlogFragment.BlogViewHolder(v)

    override fun onBind(holder: PaginatedBlogFragment.BlogViewHolder, item: BlogItem, position: Int) {
        // Null when the item has no translations or none for the fragment's current language code.
        val translation = item.translation?.get(fragment.languageCode)
        // An empty translated title falls back to the item's own title, and a missing one falls
        // back to an empty string.
        val title = translation?.title?.takeIf { it.isNotEmpty() } ?: item.title ?: ""
        // Summary source, first non-empty wins: translated content, then description, then
        // content. The chosen HTML is then flattened to plain text.
        val html = translation?.content?.takeIf { it.isNotEmpty() } ?: item.description ?: item.content ?: ""
        val summary = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()

        holder.title?.text = HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY)
        holder.description?.let {
            it.text = summary
            it.visibility = if (summary.isEmpty()) View.GONE else View.VISIBLE
        }

        val seconds = item.date?.sec
        holder.date?.let {
            // date.sec counts seconds and Date takes milliseconds, hence the factor 1000: 90
            // seconds become 90000 ms.
            it.text = if (seconds != null) dateFormat.format(Date(seconds * 1000)) else ""
            it.visibility = if (seconds != null) View.VISIBLE else View.GONE
        }

        holder.image?.let { image ->
            val first = item.images?.firstOrNull()
            // LARGE prefers the large image and every other layout prefers the small one, each
            // falling back to the other. With no image URL at all the view is hidden.
            val url = if (fragment.layoutType == LayoutType.LARGE) first?.large ?: first?.small else first?.small ?: first?.large
            if (url.isNullOrEmpty()) {
                image.visibility = View.GONE
            } else {
                image.visibility = View.VISIBLE
                image.scaleType = fragment.cellAspect
                Glide.with(mAct).load(url).into(image)
            }
        }

        (holder.content ?: holder.itemView).setOnClickListener {
            // The current items are copied into a new Vector and converted on every tap, so the
            // opened page gets the full list for its previous and next arrows.
            val ocvItems = PaginatedBlogFragment.getOCVItems(Vector(items))
            // an inmate roster (inmateCell) opens its entries as inmates, each with the roster to page through
            if (fragment.layoutType == LayoutType.INMATES) FragmentCoordinator.getInstance().newFragment(
                InmateDetailFragment.newInstance(mAct, OCVArgs(SerialPair("title", fragment.header), SerialPair("inmate", ocvItems[position]),
                    SerialPair("inmates", ocvItems), SerialPair("subtypes", fragment.subtypes), SerialPair("toolbar", true)))
            ) else FragmentCoordinator.getInstance().newFragment(
                PageFragment.newInstance(
                    OCVArgs(
                        SerialPair("title", fragment.header),
                        SerialPair("item", ocvItems[position]),
                        SerialPair("items", ocvItems),
                        SerialPair("showDate", true),
                        SerialPair("showTime", false),
                        SerialPair("language", fragment.languageCode),
                        SerialPair("toolbar", true)
                    ), mAct
                )
            )
        }

        // Shares the title without markup. The body is the title, a blank line and the summary, or
        // the title alone when there is no summary.
        holder.options?.setOnClickListener {
            val plainTitle = HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
            mAct.share(plainTitle, if (summary.isEmpty()) plainTitle else "$plainTitle\n\n$summary")
        }

        // Next page of the plain feed: search results come in one response and are not paged.
        if (position == itemCount - 1 && !fragment.isLoading && fragment.blogFeed?.pagination?.next == true
            && fragment.blogSearch.text.isEmpty()) {
            // The page is raised before parseFeed(true) so the request asks for the following
            // page. isLoading keeps a repeated bind of the last cell from raising it twice.
            fragment.page++
            fragment.paginatingView.visibility = View.VISIBLE
            fragment.parseFeed(true)
        }
    }
}
