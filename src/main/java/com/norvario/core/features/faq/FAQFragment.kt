/*
 * Shows an FAQ list fetched page by page from a remote blog API, with search, a cached fallback
 * when the network fails, and a full-screen image viewer. onViewInflated reads the argument flags,
 * fixes the sort order and type, and starts parseFeed. parseFeed derives blogKey and the page
 * size, then either binds a first page or appends a later one, and caches the list. searchAPICall
 * reuses blogKey and paginationLimit, so a parseFeed call must come first. The fields page,
 * canPaginate and searchText are shared by the search listener, the network callbacks and
 * getLastPosition, which requests the next page when the list nears its end.
 */
package com.norvario.core.features.faq

import android.app.Dialog
import android.os.Bundle
import android.util.Pair
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.base.recycler.BaseAdapter
import com.norvario.core.base.recycler.BaseViewHolder
import com.norvario.core.error.OCVLog
import com.norvario.core.models.AnyBlogExtraMoshiAdapter
import com.norvario.core.models.BlogFeed
import com.norvario.core.models.BlogItem
import com.norvario.core.transactions.Delegate
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.OCVSnackbarPackage
import com.norvario.core.utility.StringArrayListMoshiAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.synnapps.carouselview.CarouselView
import java.io.ObjectInputStream
import java.net.URLEncoder
import java.util.Vector

class FAQFragment : OCVFragment() {

    companion object {
        /**
         * Sets coordinatorAct directly and stores args as a Serializable under "args", because a
         * Bundle cannot hold the activity.
         */
        fun newInstance(activity: CoordinatorActivity, args: OCVArgs): BaseFragment {
            val frag = FAQFragment()
            frag.coordinatorAct = activity
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            frag.setArguments(bundle)
            return frag
        }
    }

    private lateinit var recyclerView: RecyclerView
    var blogFeed: BlogFeed? = null
    /**
     * Null until the first load finishes; onViewInflated uses that null to choose between fetching
     * and just rebinding what is already held.
     */
    var blogEntries: Vector<BlogItem>? = null
    private var recyclerAdapter: BaseAdapter<FAQViewHolder, BlogItem>? = null
    /**
     * Records the position that triggered the latest next-page request.
     */
    var lastPos: Int = 0
    private var feed: String? = null
    private val paginatedBlogRoute = "https://blogapi.example/prod/paginatedBlog/"
    private val paginatedSearchRoute = "https://blogapi.example/prod/search/"

    private val paginatingView: ProgressBar by lazy { findViewById<ProgressBar>(R.id.pagination_loading) }
    private val noResultsTV: TextView by lazy { findViewById<TextView>(R.id.noResultsTV) }
    private val noEntries: ImageView by lazy { findViewById<ImageView>(R.id.no_entries) }
    var type: String? = ""
    private var subtypes: ArrayList<String> = ArrayList()
    /**
     * Highest page shown so far; it is set only when a paginated page arrives, and each editor
     * action resets it to 1.
     */
    var page = 1
    /**
     * Guards against overlapping requests: set false when a request starts and true again on every
     * response, success or error.
     */
    var canPaginate = true
    /**
     * Non-empty while search results are shown, which stops getLastPosition from loading more feed
     * pages.
     */
    var searchText = ""
    /**
     * Filled by parseFeed and reused by searchAPICall, so a search sent before any feed request
     * carries an empty key.
     */
    private var blogKey = ""
    private var sort = "normal"
    /**
     * Page size sent as "limit"; parseFeed recomputes it from the subtypes on each call.
     */
    var paginationLimit = 25

    override fun setLayoutID() {
        layoutID = R.layout.faq_frag
    }

    override fun onViewInflated() {
        // The success and error paths call stopLoading once a response arrives.
        mAct.startLoading()

        recyclerView = findViewById(R.id.faq_rv)
        recyclerView.layoutManager = LinearLayoutManager(mAct)
        recyclerView.setHasFixedSize(true)

        val searchView = findViewById<EditText>(R.id.search)
        val searchLayout = findViewById<View>(R.id.searchBar)
        searchLayout.setBackgroundColor(mAct.navBarColor)

        // Subtypes are plain flag strings; all later choices of sort, type, page size and search
        // mode test this list for membership.
        subtypes = super.arguments.get("subtypes") as ArrayList<String>
        if (subtypes.contains("noSearch"))
            findViewById<FrameLayout>(R.id.cellSearcher).visibility = View.GONE
        feed = arguments.get("feed") as String?
        type = getBlogType()

        // "dateAsc" wins over every other flag; otherwise the first match of alphaAZ, alphaZA and
        // random decides. For example, ["alphaZA", "random"] gives "nameZA", and an empty list
        // gives "dateDesc".
        sort = when {
            (!subtypes.contains("dateAsc")) -> when {
                (subtypes.contains("alphaAZ")) -> "nameAZ"
                (subtypes.contains("alphaZA")) -> "nameZA"
                (subtypes.contains("random")) -> "rand"
                else -> "dateDesc"
            }
            else -> "dateAsc"
        }

        searchView.imeOptions = EditorInfo.IME_ACTION_SEARCH
        // Each editor action hides the no-results text and resets page to 1. An empty query clears
        // searchText and reloads page 1 of the feed. For a non-empty query, only search, done or
        // Enter runs the search.
        searchView.setOnEditorActionListener(
                fun(_: TextView, i: Int, event: KeyEvent?): Boolean {
                    noResultsTV.visibility = View.GONE
                    page = 1
                    val query : String = searchView.text.toString().trim()
                    if (searchView.text.toString().trim().isEmpty()) {
                        searchText = ""
                        paginatingView.visibility = View.VISIBLE
                        parseFeed(page.toString(), false)
                    }
                    // && binds tighter than ||, so the Enter test applies only when a key event is
                    // present.
                    if (i == EditorInfo.IME_ACTION_SEARCH || i == EditorInfo.IME_ACTION_DONE || event != null && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                        mAct.hideKeyboard()
                        if (query.isEmpty())
                        {
                            paginatingView.visibility = View.VISIBLE
                            parseFeed(page.toString(), false)
                        }
                        else
                        {
                            // searchText keeps the untrimmed text for the no-results message,
                            // while the request sends the trimmed query.
                            searchText = searchView.text.toString()
                            searchAPICall(searchText.trim())
                        }
                    }
                    // Returning true consumes the action, so the editor does not handle it
                    // further.
                    return true
                })

        // When entries already exist, they are shown again without a network call.
        if (blogEntries == null) {
            paginatingView.visibility = View.VISIBLE
            parseFeed(page.toString(), false)
        } else bind(false)
    }

    /**
     * "rtjb" takes precedence over "integration"; with neither flag the type is "normal".
     */
    private fun getBlogType(): String {
        var type = "normal"

        if (subtypes.contains("rtjb"))
            type = "rtjb"
        else if (subtypes.contains("integration"))
            type = "integration"

        return type
    }

    /**
     * page is sent as a string. When pagination is true the result is appended to blogEntries;
     * otherwise it replaces them.
     */
    fun parseFeed(page: String, pagination: Boolean) {
        this.canPaginate = false
        // The blog key is the feed's file name, without any ".json" extension
        blogKey = when {
            // Keeps the key from "blog_" up to ".json". For "x/blog_abc.json" the key is
            // "blog_abc". Without ".json" the key runs to the end of the feed.
            feed!!.contains("blog_") -> feed!!.substring(feed!!.indexOf("blog_"), feed!!.indexOf(".json", startIndex = 0).let { if (it < 0) feed!!.length else it })
            // For a feed with ".json" but no "blog_", the key runs from after the last "/" to
            // ".json": "a/faq.json" gives "faq". Otherwise it is everything after the last "/".
            // With no "/" at all, lastIndexOf gives -1, so the whole string is used: "faq" stays
            // "faq".
            feed!!.contains(".json") -> feed!!.substring(feed!!.lastIndexOf("/") + 1, feed!!.indexOf(".json", startIndex = 0))
            else -> feed!!.substring(feed!!.lastIndexOf("/") + 1)
        }
        // The first matching flag wins, so "limit10" beats "limit50", and "random" alone gives
        // 250.
        paginationLimit = when {
            subtypes.contains("limit10") -> 10
            subtypes.contains("limit50") -> 50
            subtypes.contains("limit100") -> 100
            subtypes.contains("random") -> 250
            else -> 25
        }

        val params: ArrayList<Pair<String, String>> = ArrayList()
        params.add(Pair("blogKey", blogKey))
        params.add(Pair("limit", paginationLimit.toString()))
        params.add(Pair("sort", sort))
        params.add(Pair("type", type!!))
        params.add(Pair("page", page))

        // The callback sets blogFeed and canPaginate before posting to the UI thread; views are
        // changed only inside runOnUiThread.
        APICoordinator.getInstance().GET(paginatedBlogRoute, object : ReturnDelegate<String> {
            override fun receive(data: String?) {
                if (data != null) {
                    blogFeed = getBlogFeed(data)
                    canPaginate = true
                    mAct.runOnUiThread(Runnable {
                        // A paginated page updates page to the number that was requested. For
                        // example, after requesting "3", page becomes 3 only once that page
                        // arrives.
                        if (pagination) {
                            blogEntries!!.addAll(blogFeed!!.entries)
                            this@FAQFragment.page = page.toInt()
                            // The existing adapter gets the longer list, instead of calling bind,
                            // which builds a new adapter.
                            recyclerAdapter!!.setItems(blogEntries)
                            paginatingView.visibility = View.GONE
                            mAct.stopLoading()
                        } else {
                            blogEntries = Vector(blogFeed!!.entries)
                            bind(false)
                            mAct.stopLoading()
                        }
                        // The whole accumulated list is cached under "faq" and the feed, which is
                        // what the error path tries to read back.
                        TransactionCoordinator.getInstance().cache("faq", feed, blogEntries)
                    })
                } else {
                    // A null body goes through the same fallback as a network error.
                    error("No content")
                }
            }

            // canPaginate is set true so a later scroll or refresh can request again.
            override fun error(error: String) {
                canPaginate = true
                mAct.runOnUiThread {
                    try {
                        val coord = TransactionCoordinator.getInstance()
                        // The file name is the package name, "_", the URL-encoded "faq", "_", and
                        // the URL-encoded feed; the read succeeds only if a file with exactly that
                        // name exists.
                        val file = ("${coord.activity.packageName}_${URLEncoder.encode("faq", "UTF-8")}_${URLEncoder.encode(feed, "UTF-8")}")
                        val cache = try {
                            coord.activity.openFileInput(file).use { stream ->
                                ObjectInputStream(stream).use {
                                    // The stored object is cast to Vector<BlogItem> without a type
                                    // check on its elements.
                                    it.readObject() as Vector<BlogItem>
                                }
                            }
                        } catch (ignored: Exception) {
                            OCVLog.d("OCV - Caching Error", "Couldn't read cache for ${URLEncoder.encode("faq")}_${URLEncoder.encode(feed)}")
                            null
                        }
                        // With a cached list, the code shows it, notifies the user and returns
                        // before the empty-state steps below.
                        if (cache != null) {
                            blogEntries = cache
                            mAct.showCacheMessage()
                            mAct.displayToast("You are viewing cached content because we were unable to download the latest content.")
                            bind(false)
                            return@runOnUiThread
                        }
                    } catch (ignored: Exception) {
                        // Falls through to the no-cache handling below
                    }
                    // header comes from the base fragment class.
                    OCVLog.d("OCV - Caching Error", "No cache for ${this@FAQFragment.header}")
                    noEntries.visibility = View.VISIBLE
                    mAct.stopLoading()
                    paginatingView.visibility = View.GONE
                    // Refresh repeats the same request, with the same page and pagination flag,
                    // that failed.
                    mAct.displaySnackbar("Nothing to display. Would you like to try to refresh the page?",
                            OCVSnackbarPackage("Refresh", Delegate {
                                parseFeed(page, pagination)
                            }, Delegate {}))
                }
            }

        }, Pair("x-api-key", resources.getString(R.string.aws_api_key)), params, arguments.get("appID") as String?)
    }

    /**
     * Sends the current page, which the editor listener has just reset to 1. titleonly is "true"
     * or "false" according to the "searchQ" flag.
     */
    private fun searchAPICall(query: String) {
        canPaginate = false
        paginatingView.visibility = View.VISIBLE
        val params: ArrayList<Pair<String, String>> = ArrayList()
        params.add(Pair("blogKey", blogKey))
        params.add(Pair("q", query))
        params.add(Pair("type", type!!))
        params.add(Pair("limit", paginationLimit.toString()))
        params.add(Pair("sort", sort))
        params.add(Pair("titleonly", subtypes.contains("searchQ").toString()))
        params.add(Pair("page", page.toString()))
        params.add(Pair("translation", "default"))
        APICoordinator.getInstance().GET(paginatedSearchRoute, object : ReturnDelegate<String> {
            override fun receive(data: String?) {
                canPaginate = true
                if (data != null) {
                    blogFeed = getBlogFeed(data)
                    // Search results always replace the list and are not written to the cache.
                    blogEntries = Vector(blogFeed!!.entries)
                    mAct.runOnUiThread { bind(true) }
                } else error("No content")
            }

            override fun error(error: String) {
                canPaginate = true
                // Like the feed error path, view changes are posted to the UI thread.
                mAct.runOnUiThread {
                    noEntries.visibility = View.VISIBLE
                    mAct.stopLoading()
                    paginatingView.visibility = View.GONE
                    mAct.displaySnackbar("Nothing to display. Would you like to try to refresh the page?",
                            OCVSnackbarPackage("Refresh", Delegate {
                                // Refresh re-sends the same query. No dismiss action is given,
                                // unlike in the feed path.
                                searchAPICall(query)
                            }, null))
                }
                // Logged on the callback's thread, outside the posted block.
                OCVLog.e("OCV - Critical Error", error)
            }
        }, Pair("x-api-key", resources.getString(R.string.aws_api_key)), params,  arguments.get("appID") as String?)
    }

    /**
     * An empty list shows the icon. When searching it also shows "No results for:" with the query.
     * A non-empty list hides both.
     */
    fun bind(searching: Boolean) {
        if (searching) {
            when {
                blogEntries!!.isEmpty() -> {
                    noResultsTV.text = "No results for: \"$searchText\""
                    noResultsTV.visibility = View.VISIBLE
                    noEntries.visibility = View.VISIBLE
                }
                else -> {
                    noResultsTV.visibility = View.GONE
                    noEntries.visibility = View.GONE
                }
            }
        } else {
            when {
                blogEntries!!.isEmpty() -> {
                    noResultsTV.visibility = View.GONE
                    noEntries.visibility = View.VISIBLE
                }
                else -> {
                    noResultsTV.visibility = View.GONE
                    noEntries.visibility = View.GONE
                }
            }
        }
        // A new adapter is built from blogEntries on every call.
        recyclerAdapter = FAQAdapter(this, mAct, recyclerView, blogEntries, R.layout.single_item_expanded_list)
        paginatingView.visibility = View.GONE
        recyclerAdapter!!.notifyDataSetChanged()
    }

    internal fun showImagePopup(url: String) {
        val dialog = Dialog(mAct, R.style.OCVDefaultDialog)
        val detailsView: View = imageDetailView()
        val backButton: FloatingActionButton = detailsView.findViewById(R.id.blog_image_close)
        val imageView: PhotoView = detailsView.findViewById(R.id.blog_image_webview)
        backButton.setOnClickListener { dialog.dismiss() }
        // PhotoView is cast to ImageView so Glide's ImageView target is used, and the image keeps
        // PhotoView's zoom handling.
        Glide.with(this)
                .load(url)
                .into(imageView as ImageView)
        dialog.setContentView(detailsView)
        // The current window attributes are copied so that only width and height change, to fill
        // the screen.
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window?.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        dialog.show()
        dialog.window?.attributes = lp
    }

    private fun imageDetailView(): View {
        // Inflated without a parent; the dialog's setContentView attaches it.
        return LayoutInflater.from(mAct).inflate(R.layout.faq_image_popup, null, false)
    }

    internal fun scrollToLocation(position: Int) {
        // Needs at least one laid-out row: with an empty list, getChildAt returns null and reading
        // its height fails.
        val v: View = recyclerView.getChildAt(0)
        val height = v.height
        var istart = recyclerView.getChildAdapterPosition(v)

        // Offset by the row distance, capped at five rows
        istart = Math.abs(position - istart)
        // This sets istart to exactly 5. With the first visible row at adapter position 3 and
        // target 12, the distance is 9, capped to 5, so the offset is 5 row heights; with target 5
        // it stays 2.
        if (istart > 5) istart -= istart - 5
        (recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, istart * height)
    }

    internal fun getLastPosition(position: Int) {
        // Requires a loaded feed with pagination info, since blogFeed, pagination and next are all
        // forced non-null. The next page is requested only when no request is running, no search
        // is active and the server reports a next page.
        if (canPaginate && searchText.isEmpty() && blogFeed!!.pagination!!.next!!) {
            canPaginate = false
            paginatingView.visibility = View.VISIBLE
            lastPos = position
            // Requests the next page. The page counter advances only when that page arrives, so a
            // failed page is requested again with the same number.
            parseFeed((page + 1).toString(), true)
        }
    }

    /**
     * A new Moshi instance is built on each call, with the two custom adapters added before the
     * reflection factory. A JSON null body fails at !!.
     */
    private fun getBlogFeed(data: String): BlogFeed {
        return Moshi.Builder()
                .add(AnyBlogExtraMoshiAdapter())
                .add(StringArrayListMoshiAdapter())
                .add(KotlinJsonAdapterFactory())
                .build()
                .adapter(BlogFeed::class.java)
                .fromJson(data)!!
    }

    /**
     * Clicks are not handled at the fragment level.
     */
    override fun onClick(p0: View?) {}

    /**
     * Holds one FAQ row's views; each field stays null until bindViews fills it from the item
     * view.
     */
    class FAQViewHolder(itemView: View) : BaseViewHolder(itemView) {
        var header: TextView? = null
        var details: WebView? = null
        var dropdownArrow: ImageView? = null
        var expandedView: RelativeLayout? = null
        var carouselView: CarouselView? = null

        override fun bindViews() {
            header = findViewById<TextView>(R.id.single_item_title)
            details = findViewById<WebView>(R.id.single_item_description)
            dropdownArrow = findViewById<ImageView>(R.id.drop_down_arrow)
            expandedView = findViewById<RelativeLayout>(R.id.expanded_view)
            carouselView = findViewById<CarouselView>(R.id.carouselViewFAQ)
        }
    }
}
