/*
 * Shows a three-tab preparedness screen (Before, During, After), each tab a list of blog entries
 * that open a detail page when tapped. On inflation the fragment downloads a preparedness feed
 * that gives three blog feed references. Each reference is fetched on its own through
 * parseBlogFeed, stored in the vector for its tab, and cached under a tab-specific key together
 * with the feed. Every successful fetch or cache fallback rebuilds the ViewPager, so the pager is
 * set up once per tab that loads. Each pager page creates its own RecyclerView and adapter through
 * the shared recyclerView and adapter fields, and updateTab then fills that adapter from the
 * matching vector.
 */
package com.norvario.core.features.preparedness

import android.graphics.Color
import android.os.Bundle
import android.util.Pair
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.base.recycler.BaseAdapter
import com.norvario.core.base.recycler.BaseViewHolder
import com.norvario.core.error.OCVLog
import com.norvario.core.features.blog.PaginatedBlogFragment
import com.norvario.core.features.page.PageFragment
import com.norvario.core.models.BlogFeed
import com.norvario.core.models.BlogItem
import com.norvario.core.models.OCVItem
import com.norvario.core.models.PreparednessFeed
import com.norvario.core.parsers.PreparednessController
import com.norvario.core.transactions.Delegate
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.OCVSnackbarPackage
import com.norvario.core.utility.SerialPair
import java.io.Serializable
import java.util.Vector
import kotlin.jvm.JvmStatic

class PreparednessFragment : OCVFragment() {
    var data: PreparednessFeed? = null
    lateinit var feed: String
    private lateinit var recyclerView: RecyclerView
    /**
     * Entries for the Before, During and After tabs. parseBlogFeed replaces the one matching its
     * type argument, and updateTab reads them by page position 0, 1 and 2.
     */
    var beforeBlog = Vector<BlogItem>()
    var duringBlog = Vector<BlogItem>()
    var afterBlog = Vector<BlogItem>()
    /**
     * Holds the most recently parsed blog response, whichever tab it belonged to.
     */
    var blogFeed: BlogFeed? = null

    //views
    val todo by lazy { findViewById<TextView>(R.id.preparedness_todo) }
    val viewPager by lazy { findViewById<ViewPager>(R.id.prepared_viewPager) }
    val tabLayout by lazy { findViewById<TabLayout>(R.id.prepared_tab) }
    private val transactionCoordinator = TransactionCoordinator.getInstance()
    /**
     * Entries of the tab most recently picked by updateTab. A new adapter is built over this value
     * before updateTab swaps it.
     */
    private var blogEntries = Vector<BlogItem>()
    /**
     * Rebuilt for every pager page in addRecylerAdapter, so it always refers to the page
     * instantiated last.
     */
    private lateinit var adapter: BaseAdapter<PreparednessViewHolder, BlogItem>

    override fun setLayoutID() {
        layoutID = R.layout.preparedness_frag
    }

    override fun onViewInflated() {
        // Loading is stopped in addRecylerAdapter once a pager page builds its list, or when the
        // preparedness download fails.
        mAct.startLoading()
        // The feed argument must be present and be a String, or this cast throws.
        feed = arguments["feed"] as String
        downloadPreparednessFeed()
    }

    private fun downloadPreparednessFeed() {
        mAct.startLoading()
        PreparednessController(mAct).download(
            feed,
            object : ReturnDelegate<PreparednessFeed> {
                override fun receive(value: PreparednessFeed) {
                    // All three phase fields must be non-null; a missing one throws here before
                    // any fetch starts. Each fetch asks for page 1 sorted nameAZ, and its type
                    // picks the tab: 0 Before, 1 During, 2 After.
                    val before = value.before!!
                    val during = value.during!!
                    val after = value.after!!
                    parseBlogFeed(before, "1", "nameAZ", false, 0)
                    parseBlogFeed(during, "1", "nameAZ", false, 1)
                    parseBlogFeed(after, "1", "nameAZ", false, 2)
                }

                override fun error(error: String) {
                    OCVLog.e("Preparedness", "Could not parse Preparedness feed")
                    mAct.runOnUiThread {
                        mAct.stopLoading()
                        // Retry reruns the whole preparedness download, while the second delegate
                        // does nothing.
                        mAct.displaySnackbar("There was an error loading the content. Would you like to retry?", OCVSnackbarPackage("Retry", Delegate { downloadPreparednessFeed() }, Delegate {}))
                    }
                }
            })
    }

    /**
     * Each call restyles the tabs, installs a fresh three-page adapter and returns to the first
     * page.
     */
    private fun addViewPager() {
        //set view pager styling
        if (mAct.isLightColor(mAct.navBarColor)) {
            tabLayout.setTabTextColors(Color.GRAY, Color.DKGRAY)
            tabLayout.setSelectedTabIndicatorColor(Color.DKGRAY)
            todo.setTextColor(Color.DKGRAY)
        } else {
            tabLayout.setTabTextColors(Color.BLACK, mAct.navBarColor)
            tabLayout.setSelectedTabIndicatorColor(mAct.navBarColor)
            todo.setTextColor(mAct.navBarColor)
        }
        //add adapter
        val adapter: PagerAdapter = object : PagerAdapter() {
            override fun instantiateItem(container: ViewGroup, pos: Int): Any {
                // Order matters here. recyclerView must be assigned before addRecylerAdapter binds
                // the new adapter to it, and that adapter must exist before updateTab calls
                // setItems on it.
                recyclerView = RecyclerView(mAct)
                recyclerView.layoutParams =
                    RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                recyclerView.layoutManager = LinearLayoutManager(mAct)
                addRecylerAdapter()
                updateTab(pos)
                container.addView(recyclerView)
                return recyclerView
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                // Pages are the RecyclerViews themselves, so removing obj detaches the page, and
                // isViewFromObject matches by identity.
                container.removeView(obj as View)
            }

            override fun getPageTitle(position: Int): CharSequence? {
                // Titles follow the same 0/1/2 order as updateTab, and getCount fixes the pager at
                // three pages.
                return when (position) {
                    0 -> "Before"
                    1 -> "During"
                    2 -> "After"
                    else -> super.getPageTitle(position)
                }
            }

            override fun getCount(): Int {
                return 3
            }

            override fun isViewFromObject(view: View, obj: Any): Boolean {
                return view === obj
            }
        }
        viewPager.adapter = adapter
        tabLayout.setupWithViewPager(viewPager, true)
        viewPager.setCurrentItem(0, true)
    }

    private fun updateTab(position: Int) {
        //determine which page we're on in ViewPager and populate the RecyclerView accordingly
        when (position) {
            1 -> blogEntries = duringBlog
            2 -> blogEntries = afterBlog
            else -> blogEntries = beforeBlog
        }
        // Only the adapter created most recently receives these items. That is why this runs right
        // after addRecylerAdapter for the same page.
        adapter.setItems(blogEntries)
    }

    private fun addRecylerAdapter() {
        // The adapter starts over whatever blogEntries held before updateTab replaces it.
        adapter = object : BaseAdapter<PreparednessViewHolder, BlogItem>(mAct, recyclerView, blogEntries, R.layout.preparedness_item){
            override fun instantiateViewHolder(parent: ViewGroup, viewType: Int): PreparednessViewHolder{
                return PreparednessViewHolder(getView(parent))
            }
            override fun onBind(holder: PreparednessViewHolder, item: BlogItem, position: Int) {
                // Every entry must carry a non-null images list, or binding throws.
                val images = item.images!!
                // Visibility is reset first because a recycled holder may still be hidden from an
                // earlier entry without images.
                holder.background!!.visibility = View.VISIBLE

                if (images.isEmpty()) {
                    holder.background!!.visibility = View.GONE
                } else {
                    // Only the large version of the first image is shown.
                    Glide.with(mAct)
                        .load(images[0].large)
                        .into(holder.background!!)
                }
                holder.title!!.text = item.title
                holder.itemView.setOnClickListener {
                    // The tapped entry and every entry in items are wrapped as OCVItems, so the
                    // detail page gets both the item and its list.
                    val items = PaginatedBlogFragment.getOCVItems(Vector(items))
                    // This OCVItem shadows the bound BlogItem for the rest of the listener.
                    val item = OCVItem(item)
                    // Title, detail button and form settings are forwarded from this fragment's
                    // arguments, and time and date are hidden. The ad feed is passed only when
                    // extend is true.
                    val args = OCVArgs(
                        SerialPair("title", "${arguments["title"]}"),
                        SerialPair("showTime", false),
                        SerialPair("showDate", false),
                        SerialPair("item", item),
                        SerialPair("items", items),
                        SerialPair("detailButton", arguments["detailButton"] as Serializable?),
                        SerialPair("showButton", item.hasButton()),
                        SerialPair("formDetailID", arguments["formDetailID"] as Serializable?),
                        SerialPair("formAutofillFieldID", arguments["formAutofillFieldID"] as Serializable?),
                        SerialPair("formAnalyticsID", arguments["formAnalyticsID"] as Serializable?),
                        SerialPair("adFeed", if (extend) arguments["adFeed"] as Serializable? else null),
                        SerialPair("extend", extend)
                    )
                    val fragment = PageFragment.newInstance(args, mAct)
                    FragmentCoordinator.getInstance().newFragment(fragment)
                }
            }
        }
        // Stops the loading indicator started in onViewInflated. It runs for every page created.
        mAct.stopLoading()
    }

    override fun onClick(v: View?) {}
    //parse feed
    fun parseBlogFeed(feed: String, page: String, sort: String, pagination: Boolean, type: Int) {
        // This local blogEntries shadows the field, and results reach a tab only through the type
        // switch in receive.
        var blogEntries = Vector<BlogItem>()
        val blogKey: String
        if (feed.contains("blog_")) {
            // A feed such as "x/blog_abc.json" gives the key "blog_abc". Without ".json" the key
            // runs to the end of the feed.
            blogKey = feed.substring(feed.indexOf("blog_"), feed.indexOf(".json").let { if (it < 0) feed.length else it })
        } else {
            // Otherwise the key is the text after the last slash, so "a/b/news" gives "news". With
            // no slash, lastIndexOf gives -1, and the whole feed becomes the key.
            blogKey = feed.substring(feed.lastIndexOf("/") + 1)
        }
        // Query parameters ask for up to 100 entries of type normal from the given page, in the
        // given sort order.
        var pairs = ArrayList<Pair<String, String>>()
        pairs.add(Pair("blogKey", blogKey))
        pairs.add(Pair("limit", "100"))
        pairs.add(Pair("sort", sort))
        pairs.add(Pair("type", "normal"))
        pairs.add(Pair("page", page))
        // The request sends the API key header, these query pairs and the appID argument. View
        // work in both callbacks goes through runOnUiThread.
        APICoordinator.getInstance().GET("https://blogapi.example/prod/paginatedBlog/", object: ReturnDelegate<String>{
            override fun receive(value: String?) {
                // A null body is routed into the error path, so it gets the same cache fallback as
                // a failed request.
                if (value == null){
                    error("No content")
                    return
                }
                blogFeed = PaginatedBlogFragment.getBlogFeed(value)
                // getBlogFeed must return a feed here, or the !! throws.
                blogEntries = Vector(blogFeed!!.entries)

                //store and cache the entries for the matching tab
                when (type) {
                    // Each tab caches under its own key plus the feed, matching the keys the error
                    // path loads from.
                    1 -> {
                        duringBlog = blogEntries
                        transactionCoordinator.cache(
                            "preparednessDuring",
                            feed,
                            duringBlog
                        )
                    }
                    2 -> {
                        afterBlog = blogEntries
                        transactionCoordinator.cache(
                            "preparednessAfter",
                            feed,
                            afterBlog
                        )
                    }
                    else -> {
                        beforeBlog = blogEntries
                        transactionCoordinator.cache(
                            "preparednessBefore",
                            feed,
                            beforeBlog
                        )
                    }
                }
                // Each successful fetch rebuilds the whole pager with whatever vectors have been
                // filled so far.
                mAct.runOnUiThread { addViewPager() }
            }

            override fun error(error: String) {
                mAct.runOnUiThread {
                    val key: String
                    // The key switch mirrors the cache keys written in receive, with type 0 or any
                    // other value meaning Before.
                    when (type) {
                        1 -> key = "preparednessDuring"
                        2 -> key = "preparednessAfter"
                        else ->
                            //default to before if not specified
                            key = "preparednessBefore"
                    }
                    try {
                        // If load returns null, the !! throws and the catch below handles it like
                        // any other load failure.
                        blogEntries = transactionCoordinator.load(key, feed)!!
                        when (type) {
                            1 -> duringBlog = blogEntries
                            2 -> afterBlog = blogEntries
                            else -> beforeBlog = blogEntries
                        }
                        addViewPager()
                        // Cached content is flagged twice: once by the activity's cache message
                        // and once by a toast.
                        mAct.showCacheMessage()
                        mAct.displayToast("You are viewing cached content because we were unable to download the latest content.")
                    } catch (e: Exception) {
                        //otherwise, no cache for us
                        OCVLog.d("OCV - Caching Error",
                            "No cache for $header"
                        )
                        // Retry reruns this fetch with the same arguments, for this tab only.
                        val d = Delegate {
                            parseBlogFeed(
                                feed,
                                page,
                                sort,
                                pagination,
                                type
                            )
                        }
                        val dNo = Delegate {}
                        mAct.displaySnackbar("There was an error loading the content. Would you like to retry?", OCVSnackbarPackage("Retry", d, dNo))
                    }
                }
            }
        }, Pair("x-api-key", resources.getString(R.string.aws_api_key)), pairs, arguments["appID"] as String)
    }

    /**
     * Holds the image and title of one list row. Both stay null until bindViews looks them up.
     */
    class PreparednessViewHolder(itemView: View) : BaseViewHolder(itemView) {
        var background: ImageView? = null
        var title: TextView? = null

        override fun bindViews() {
            background = findViewById(R.id.preparedness_image)
            title = findViewById(R.id.preparedness_title)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val ocvFragment = PreparednessFragment()
            ocvFragment.coordinatorAct = activity
            val mArgs = Bundle()
            mArgs.putSerializable("args", args)
            ocvFragment.setArguments(mArgs)
            return ocvFragment
        }
    }
}
