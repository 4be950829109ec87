/*
 * Shows a blog feed loaded page by page from a remote service, with sorting, text search, an
 * optional translation-language picker and several cell layouts, all driven by the "subtypes" list
 * in the fragment arguments. onViewInflated reads the arguments, derives blogKey, type, sort order
 * and layout, and then starts a load with parseFeed (feed route) or leaves it to the sort spinner.
 * searchAPICall queries the search route. Both success callbacks store the parsed BlogFeed,
 * replace or extend blogEntries and call buildLayout on the UI thread, which makes a new adapter
 * over blogEntries and wires the search box and language spinner. On failure both try the entries
 * cached under "blog" and the feed path, and otherwise show an empty state with a refresh
 * snackbar. The shared fields isLoading, disableTextChangeEvents, page and currentSort coordinate
 * these paths.
 */
package com.norvario.core.features.blog

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.Pair
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.cooltechworks.views.shimmer.ShimmerRecyclerView
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.base.recycler.BaseAdapter
import com.norvario.core.base.recycler.BaseViewHolder
import com.norvario.core.error.OCVLog
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.AnyBlogExtraMoshiAdapter
import com.norvario.core.models.BlogFeed
import com.norvario.core.models.BlogItem
import com.norvario.core.models.OCVItem
import com.norvario.core.transactions.Delegate
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.LanguageManager
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.OCVSnackbarPackage
import com.norvario.core.utility.StringArrayListMoshiAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import java.util.ArrayList
import java.util.Vector

import kotlin.jvm.JvmStatic

/**
 * Implements OnRefreshListener so the swipe layout's pull reaches onRefresh; onClick does nothing.
 */
class PaginatedBlogFragment : OCVFragment(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * The list the adapter shows. A first-page load or a search replaces it with a new Vector, and
     * pagination appends to it, so after a replacement the adapter must be rebuilt or given the
     * new list.
     */
    var blogEntries = Vector<BlogItem>()
    /**
     * Last parsed response; buildLayout reads its pagination total for the search hint.
     */
    var blogFeed : BlogFeed? = null
    var feed : String? = null
    /**
     * OCVItem wrappers of blogEntries, recomputed after each successful feed load or cache load.
     */
    var ocvItems : Vector<OCVItem>? = null
    override fun onClick(v: View?) {}
    /**
     * First assigned in buildLayout. The callbacks that touch it are registered there and only run
     * on later input.
     */
    private lateinit var adapter : BaseAdapter<BlogViewHolder, BlogItem>
    /**
     * Set when a request starts and cleared by buildLayout, the paginated append or the error
     * path; onRefresh ignores pulls while it is true.
     */
    var isLoading : Boolean = false
    /**
     * Taken from the activity in onViewInflated until the language spinner is set up, after which
     * the spinner owns it. Searches send it as "translation".
     */
    lateinit var languageCode: String
    /**
     * Feed pages and search results come from two routes; both requests send the same header and
     * optional appID override.
     */
    private val paginatedBlogRoute = "https://blogapi.appvendor.example/prod/paginatedBlog/"
    private val paginatedSearchRoute = "https://blogapi.appvendor.example/prod/search/"
    /**
     * buildLayout runs many times. Without this guard each build would add another TextWatcher,
     * and one cleared box would start several parseFeed calls.
     */
    var hasAddedTextWatcher = false
    /**
     * These views are looked up on first access, so they must not be read before the layout is
     * inflated.
     */
    val searchBar: LinearLayout by lazy { findViewById(R.id.searchBar) }
    private val sortingSpinner: Spinner by lazy { findViewById(R.id.spinner_sorting) }
    private val languageSpinner: Spinner by lazy { findViewById(R.id.spinner_language) }
    /**
     * Set once, in buildLayout, when some entry has a translation. After that a refresh neither
     * resets languageCode from the activity nor rebuilds the spinner, so the user's choice
     * survives.
     */
    private var isLanguageConfigured = false
    private val containerBG: RelativeLayout by lazy { findViewById(R.id.container_bg) }
    val recyclerView: RecyclerView by lazy { findViewById(R.id.blog_recycler) }
    val loadingView: ShimmerRecyclerView by lazy { findViewById(R.id.blog_loading) }
    val swipeRefreshLayout: SwipeRefreshLayout by lazy { findViewById(R.id.blog_swipe_layout) }
    val paginatingView: ProgressBar by lazy { findViewById(R.id.pagination_loading) }
    val blogSearch: EditText by lazy { findViewById(R.id.search) }
    var noEntries : TextView? = null
    /**
     * Set by the "searchTitleOnly" subtype. In this mode nothing loads until the user searches, an
     * emptied box clears the list instead of reloading, and searches send titleonly=true.
     */
    var searchOnly = false
    /**
     * Page number sent with each request; reset to 1 on every new sort, search and refresh.
     */
    var page = 1
    /**
     * Sort token sent to the server: dateAsc, dateDesc, nameAZ, nameZA or rand. The initial value
     * is overwritten in onViewInflated before any load.
     */
    var currentSort = "dateAsc"
    private var blogKey = ""
    /**
     * Set by getBlogType in onViewInflated; requests unwrap it with !!, so it must be set before
     * they run.
     */
    var type: String? = ""
    /**
     * FIT_CENTER when the subtypes contain "cellImageAspectFit", otherwise CENTER_CROP.
     */
    var cellAspect = ImageView.ScaleType.CENTER_CROP
    var subtypes: ArrayList<String> = ArrayList()
    private val transactionCoordinator = TransactionCoordinator.getInstance()
    /**
     * Set just before code clears the search box itself (refresh, language change) so the
     * TextWatcher does not start a second load; the next request callback clears it.
     */
    var disableTextChangeEvents = false
    /**
     * Chosen from orientation and subtypes; its layout is passed to each new BlogAdapter.
     */
    var layoutType = LayoutType.DEFAULT
    var parseOnResume = false
    /**
     * Checks are in order, so "rtjb" wins over "integration": subtypes ["integration", "rtjb"]
     * give "rtjb", and a list with neither gives "normal".
     */
    private fun getBlogType(): String {
        return when {
            subtypes.contains("rtjb") -> "rtjb"
            subtypes.contains("integration") -> "integration"
            else -> "normal"
        }
    }

    /**
     * Runs when the view is inflated and again from onRefresh, so each step must tolerate
     * repeating. The refresh and sort listeners are assigned, not added, so they never pile up.
     */
    override fun onViewInflated(){
        noEntries = findViewById(R.id.no_entries)
        // The empty-data title may hold HTML and is rendered; without one a default prompt is
        // shown.
        if(arguments.get("emptyDataTitle") != null && arguments.get("emptyDataTitle")!= ""){
            noEntries!!.text= HtmlCompat.fromHtml(arguments.get("emptyDataTitle") as String, HtmlCompat.FROM_HTML_MODE_LEGACY)
        }else noEntries!!.text = "Please search to see results."
        // The arguments must hold a non-null "subtypes" list for this cast to succeed.
        subtypes = arguments.get("subtypes") as ArrayList<String>
        if(subtypes.contains("cellImageAspectFit")) cellAspect = ImageView.ScaleType.FIT_CENTER
        if(subtypes.contains("noSearch")){
            searchBar.visibility = View.GONE
        }
        if(subtypes.contains("searchTitleOnly")) searchOnly = true
        // Skipped once the language spinner exists, so a refresh keeps the language the user
        // picked.
        if(!isLanguageConfigured){
            languageCode = (mAct as ManifestActivity).languageCode
        }
        // The feed path must be present: blogKey derivation below unwraps it with !!.
        feed = arguments.get("feed") as String?
        type = getBlogType()
        swipeRefreshLayout.setOnRefreshListener(this)
        searchBar.setBackgroundColor(mAct.navBarColor)
        // Order matters: position 0 is a prompt, and positions 1 to 4 match the sort tokens used
        // by the listener below and by applyDefaultSort.
        val spinnerList : ArrayList<String> = arrayListOf()
        spinnerList.add(mAct.resources.getString(R.string.select_sorting_method))
        spinnerList.add(mAct.resources.getString(R.string.date_newest_oldest))
        spinnerList.add(mAct.resources.getString(R.string.date_oldest_newest))
        spinnerList.add(mAct.resources.getString(R.string.a_z))
        spinnerList.add(mAct.resources.getString(R.string.z_a))
        val adapter = SortingAdapter(spinnerList, mAct, R.layout.spinner_item)
        sortingSpinner.adapter = adapter

        // Each selection restarts at page 1. Positions 0 and 1 both map to dateDesc, e.g. position
        // 3 gives nameAZ.
        sortingSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                page = 1
                currentSort = when(position) {
                    2 -> "dateAsc"
                    3 -> "nameAZ"
                    4 -> "nameZA"
                    else -> "dateDesc"
                }
                // In title-only search mode a sort change only records currentSort; the next
                // search uses it.
                if(searchOnly) return
                loadingView.visibility = View.VISIBLE

                mAct.hideKeyboard()
                // With text in the box the search is rerun in the new order; otherwise the feed is
                // reloaded.
                if(blogSearch.text.isNotEmpty()) searchAPICall(false)
                else parseFeed(false)
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        // The blog key comes from the feed path. For ".../blog_news.json" the first branch gives
        // "blog_news"; for ".../events.json" the second gives "events"; with no ".json" the last
        // path segment is used whole. In the first branch a feed with no ".json" takes the key up
        // to its end.
        blogKey = when {
            feed!!.contains("blog_") -> feed!!.substring(feed!!.indexOf("blog_"), feed!!.indexOf(".json").let { if (it < 0) feed!!.length else it })
            feed!!.contains(".json") -> feed!!.substring(feed!!.lastIndexOf("/") + 1, feed!!.indexOf(".json"))
            else -> feed!!.substring(feed!!.lastIndexOf("/") + 1)
        }

        // Landscape always uses the LIST layout whatever the subtypes say; portrait takes it from
        // the subtypes. onConfigurationChanged repeats this choice on rotation.
        if (mAct.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutType = LayoutType.LIST
        } else {
            setLayoutType()
        }

        // Branches are checked in order, so "noSort" beats "random", which beats
        // "searchTitleOnly". In the last branch no request is made here; loading is left to the
        // sort spinner's selection listener.
        if(subtypes.contains("noSort")) {
            sortingSpinner.visibility = View.GONE
            applyDefaultSort()
            parseFeed(false)
        } else if (subtypes.contains("random")){
            sortingSpinner.visibility = View.GONE
            // Without a limit subtype, "rand" also raises the page size to 250 in parseFeed.
            currentSort = "rand"
            parseFeed(false)
        } else if (subtypes.contains("searchTitleOnly")) {
            // Nothing is loaded in this mode; buildLayout runs on the current entries to wire the
            // search box and show the prompt.
            loadingView.visibility = View.GONE
            noEntries!!.visibility = View.VISIBLE
            applyDefaultSort()
            buildLayout()
        } else {
            applyDefaultSort()
        }
    }

    /**
     * Maps a default-sort subtype to its token and spinner position, matching the listener's
     * mapping. The first match wins, so "alphaZA" alone gives nameZA at position 4, and no match
     * gives dateDesc at 1.
     */
    private fun applyDefaultSort(){
        when {
            subtypes.contains("dateAsc") -> {
                currentSort = "dateAsc"
                sortingSpinner.setSelection(2)
            }
            subtypes.contains("alphaAZ") -> {
                currentSort = "nameAZ"
                sortingSpinner.setSelection(3)
            }
            subtypes.contains("alphaZA") -> {
                currentSort = "nameZA"
                sortingSpinner.setSelection(4)
            }
            else -> {
                currentSort = "dateDesc"
                sortingSpinner.setSelection(1)
            }
        }
    }
    /**
     * With paginating true the new page is appended to blogEntries and the adapter updated; with
     * false the list is replaced and buildLayout rebuilds the screen. View work in the callbacks
     * is posted with runOnUiThread.
     */
    fun parseFeed(paginating : Boolean){
        isLoading = true
        if(!paginating) loadingView.visibility = View.VISIBLE // only display the loading spinner on the first page load
        // An explicit limit subtype wins over the sort: "limit50" with rand gives 50, rand alone
        // gives 250, and anything else gives 25.
        val limit = when{
            subtypes.contains("limit10") -> 10
            subtypes.contains("limit50") -> 50
            subtypes.contains("limit100") -> 100
            currentSort == "rand" -> 250
            else -> 25
        }

        val params = ArrayList<Pair<String, String>>()
        params.add(Pair("blogKey", blogKey))
        params.add(Pair("limit", limit.toString()))
        params.add(Pair("sort", currentSort))
        params.add(Pair("type", type!!))
        params.add(Pair("page", page.toString()))
        APICoordinator.getInstance().GET(
            route = paginatedBlogRoute,
            result = object: ReturnDelegate<String> {
                override fun receive(value: String?) {
                    // Clearing the flag here lets the text watcher react again after a refresh or
                    // language change cleared the box.
                    disableTextChangeEvents = false
                    if(value != null) {
                        val blogFeed = getBlogFeed(value)
                        this@PaginatedBlogFragment.blogFeed = blogFeed
                        if(paginating){
                            // append the new page to the entries already loaded
                            blogEntries.addAll(this@PaginatedBlogFragment.blogFeed!!.entries)

                            mAct.runOnUiThread {
                                adapter.setItems(blogEntries)
                                paginatingView.visibility = View.GONE
                                isLoading = false
                            }
                        } else {
                            // A fresh Vector is made, and buildLayout then binds a new adapter to
                            // it.
                            blogEntries = Vector(blogFeed.entries)
                            mAct.runOnUiThread {
                                buildLayout()
                            }
                        }
                        // The whole list loaded so far is cached under the feed path; both error
                        // handlers read it back.
                        transactionCoordinator.cache("blog", feed, blogEntries)
                        ocvItems = getOCVItems(blogEntries)
                    } else { error("No content") }
                }
                // Also reached from receive when the body is null. A missing cache entry or failed
                // load throws, and the catch lets it fall through to the empty state.
                override fun error(error: String) {
                    mAct.runOnUiThread {
                        disableTextChangeEvents = false
                        try {
                            blogEntries = transactionCoordinator.load<Vector<BlogItem>>("blog", feed)!!
                            ocvItems = getOCVItems(blogEntries)
                            buildLayout()
                            return@runOnUiThread
                        } catch (e: Exception){}

                        OCVLog.d("OCV - Caching Error", "No cache for $header")
                        // Afterwards an empty list is stored under this feed's cache entry.
                        transactionCoordinator.cache("blog", feed, Vector<BlogItem>())
                        if(arguments.get("emptyDataTitle") != null && arguments.get("emptyDataTitle")!= "") noEntries!!.visibility = View.VISIBLE
                        mAct.stopLoading()
                        paginatingView.visibility = View.GONE
                        loadingView.visibility = View.GONE
                        swipeRefreshLayout.isRefreshing = false
                        isLoading = false
                        // The Refresh action repeats the same call with the same paginating flag.
                        mAct.displaySnackbar("Nothing to display. Would you like to try to refresh the page?", OCVSnackbarPackage(
                            "Refresh", Delegate { parseFeed(paginating) }, Delegate { }
                        ))
                    }
                }
            },
            header = Pair("x-api-key", resources.getString(R.string.aws_api_key)),
            vars = params,
            appIDOverride = arguments.get("appID") as String?
        )
    }

    /**
     * Called after every load, search result and rotation. It resets the layout manager, stops the
     * refresh indicator, hides the loading view and clears isLoading.
     */
    fun buildLayout(){
        recyclerView.layoutManager = BlogLayoutManager(mAct)

        swipeRefreshLayout.isRefreshing = false
        blogSearch.imeOptions = EditorInfo.IME_ACTION_SEARCH
        if(!subtypes.contains("noShowEntryCount")){
            // The hint shows the server's total entry count unless the subtypes contain
            // "noShowEntryCount".
            blogFeed?.pagination?.totalEntries?.let {
                blogSearch.hint = String.format(mAct.resources.getString(R.string.search_entries), it.toString())
            }
        }
        // Set, not added, so rebuilding replaces the listener. An empty box outside search-only
        // mode reloads the feed for any action; otherwise only search, done or Enter act.
        // Returning true consumes the event.
        blogSearch.setOnEditorActionListener { _, actionId, event ->
            val searchText = blogSearch.text.toString().trim()

            // Reset search results if input is empty and searchOnly is false
            if (blogSearch.text.toString().trim().isEmpty() && !searchOnly) {
                page = 1
                parseFeed(false)
                return@setOnEditorActionListener true
            }
            page = 1

            // Check if the action should trigger a search
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                mAct.hideKeyboard()
                if(searchText.isEmpty()) {
                    // In searchOnly mode, clear the blog entries from the display
                    if(searchOnly) {
                        noEntries!!.visibility = View.VISIBLE
                        blogEntries.clear()
                        adapter.notifyDataSetChanged()
                    } else {
                        parseFeed(false)
                    }
                } else {
                    searchAPICall(false)
                }
            }
            true
        }
        // Reacts only when the box becomes empty, not on each keystroke; searches themselves start
        // from the editor action.
        if(!hasAddedTextWatcher) {
            (blogSearch as TextView).addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                    if (text != null && text.isEmpty() && !disableTextChangeEvents){
                        if(searchOnly) {
                            noEntries!!.visibility = View.VISIBLE
                            blogEntries.clear()
                            adapter.notifyDataSetChanged()
                        } else {
                            Log.i("BLOG", "Parsing due to text changed $text")
                            parseFeed(false)
                        }
                    }
                }
            })
            hasAddedTextWatcher = true
        }

        // The spinners are hidden only when an empty-data title is configured; the background
        // turns white either way.
        if(blogEntries.isEmpty()){
            recyclerView.visibility = View.GONE
            if(arguments.get("emptyDataTitle") != null && arguments.get("emptyDataTitle")!= ""){
                noEntries!!.visibility = View.VISIBLE
                languageSpinner.visibility = View.GONE
                sortingSpinner.visibility = View.GONE
            }
            containerBG.background = ColorDrawable(Color.WHITE)
        } else {
            recyclerView.visibility = View.VISIBLE
            noEntries!!.visibility = View.GONE
        }

        // A new adapter is bound to the current blogEntries on every build, so the adapter never
        // keeps a list replaced by a load; it is there before the language spinner's first selection.
        adapter = BlogAdapter(this, mAct, recyclerView, blogEntries, layoutType.layout)

        // build and set up the language spinner
        if(blogEntries.any { it.translation != null } && !isLanguageConfigured){
            // Runs once, and only when some entry carries a translation.
            isLanguageConfigured = true
            languageSpinner.visibility = View.VISIBLE
            // With the sort spinner hidden the language spinner gets 12dp at both ends; otherwise
            // the sort spinner's end margin shrinks to 4dp so the two sit side by side.
            val spinnerLayoutParams = if(subtypes.contains("noSort") || subtypes.contains("random")) {
                languageSpinner.layoutParams as LinearLayout.LayoutParams
            } else {
                sortingSpinner.layoutParams as LinearLayout.LayoutParams
            }
            spinnerLayoutParams.setMargins(mAct.getDP(12), mAct.getDP(8), if(subtypes.contains("noSort") || subtypes.contains("random")) mAct.getDP(12)else mAct.getDP(4), mAct.getDP(4))
            if(!subtypes.contains("noSort") && !subtypes.contains("random")) sortingSpinner.layoutParams = spinnerLayoutParams

            // English is always offered; other languages appear when any entry has that
            // translation. The set drops duplicates, and sorting gives e.g. English, Español,
            // Français, Italiano.
            val languages = mutableSetOf("English")

            for (entry in blogEntries) {
                entry.translation?.es?.let { languages.add("Español") }
                entry.translation?.fr?.let { languages.add("Français") }
                entry.translation?.it?.let { languages.add("Italiano") }
            }
            val languageList = languages.toList().sortedBy { it }

            val languageAdapter = LanguageAdapter(languageList, mAct, R.layout.spinner_item)
            languageSpinner.adapter = languageAdapter
            languageSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    // Get the selected language name
                    val selectedLanguageName = parent.getItemAtPosition(position) as String
                    // A name the LanguageManager does not know falls back to "en".
                    languageCode = LanguageManager.getLanguageFromName(selectedLanguageName)?.languageCode ?: "en"

                    // Check if we have search text and update accordingly
                    if(blogSearch.text.toString().isNotEmpty() && !searchOnly) {
                        // Suppresses the watcher so clearing the box does not start a second
                        // parseFeed; otherwise only the rows are redrawn, reusing the loaded
                        // entries.
                        disableTextChangeEvents = true
                        blogSearch.text.clear()
                        parseFeed(false)
                    } else {
                        adapter.notifyItemRangeChanged(0, adapter.items.size)
                    }
                    languageSpinner.contentDescription = "The currently selected language is ${LanguageManager.getLanguageFromName(parent.getItemAtPosition(position) as String)?.languageName}"
                }
                override fun onNothingSelected(parent: AdapterView<*>) {}
            }
            // Uses the activity's language if its name is in the list, else "en". The setSelection
            // below then fires the listener. E.g. activity "fr" with no French entries gives "en"
            // and selects "English".
            languageCode = getDefaultLanguage((mAct as ManifestActivity).languageCode, languageList)
            languageSpinner.setSelection( languageList.indexOf(LanguageManager.getLanguageFromCode(languageCode)?.languageName ?: "English"))
        }

        // Spoken description of the current sort for accessibility.
        sortingSpinner.contentDescription = "This blog is sorted by ${getSortingString(currentSort)}."
        loadingView.visibility = View.GONE
        isLoading = false
    }


    /**
     * Ignored while a request is in flight. The search box is cleared with the watcher suppressed,
     * then onViewInflated rereads the arguments and starts over from page 1.
     */
    override fun onRefresh() {
        if(!isLoading) {
            mAct.hideKeyboard()
            page = 1;disableTextChangeEvents=true
            Log.i("Blog", "setting search text to empty")
            blogSearch.setText("")
            if(searchOnly) {
                // Search-only mode loads nothing on refresh, so the list is simply emptied.
                blogEntries.clear()
            }
            onViewInflated()
        }
    }

    /**
     * Holds the views of one blog cell; they stay null until bindViews looks them up.
     */
    class BlogViewHolder (itemView: View) : BaseViewHolder(itemView)  {
        var title : TextView? = null
        var description : TextView? = null
        var image : ImageView? = null
        var options: View? = null
        var date : TextView? = null
        var content : ConstraintLayout? = null
        override fun bindViews() {
            title = findViewById(R.id.blog_title)
            description = findViewById(R.id.blog_description)
            image = findViewById(R.id.blog_image)
            options = findViewById(R.id.blog_more)
            date = findViewById(R.id.blog_date)
            content = findViewById(R.id.blog_content)
        }
    }

    /**
     * Results always replace blogEntries and go through buildLayout; paginating only decides
     * whether the full loading view is shown.
     */
    private fun searchAPICall(paginating: Boolean){
        isLoading = true
        if(!paginating) loadingView.visibility = View.VISIBLE
        // Hides the search prompt while a title-only search runs.
        if(searchOnly) noEntries!!.visibility = View.GONE

        val limit = when{
            subtypes.contains("limit10") -> 10
            subtypes.contains("limit50") -> 50
            subtypes.contains("limit100") -> 100
            currentSort == "rand" -> 250
            else -> 25
        }

        val params = ArrayList<Pair<String, String>>()
        params.add(Pair("blogKey", blogKey))
        // The query is trimmed, so surrounding spaces never reach the server.
        params.add(Pair("q", blogSearch.text.toString().trim()))
        params.add(Pair("type", type!!))
        params.add(Pair("limit", limit.toString()))
        params.add(Pair("sort", currentSort))
        params.add(Pair("titleonly", searchOnly.toString()))
        params.add(Pair("page", page.toString()))
        // English is sent as "default"; e.g. languageCode "es" sends "es".
        params.add(Pair("translation", if(languageCode == "en") "default" else languageCode))
        APICoordinator.getInstance().GET(
            route = paginatedSearchRoute,
            result = object: ReturnDelegate<String> {
                override fun receive(value: String?) {
                    disableTextChangeEvents = false
                    // isLoading is cleared before the UI work is posted; buildLayout clears it
                    // again.
                    isLoading = false
                    if (value != null) {
                        val blogFeed = getBlogFeed(value)
                        this@PaginatedBlogFragment.blogFeed = blogFeed
                        // Handle search results
                        blogEntries = Vector(blogFeed.entries)
                        mAct.runOnUiThread {
                            // The empty-search placeholder is separate from noEntries and shows
                            // only when a search returns nothing.
                            val emptySearchText = findViewById<TextView>(R.id.empty_search_placeholder)
                            if(blogEntries.isEmpty()) {
                                recyclerView.visibility = View.GONE
                                emptySearchText.visibility = View.VISIBLE
                            } else {
                                recyclerView.visibility = View.VISIBLE
                                emptySearchText.visibility = View.GONE
                            }
                            buildLayout()
                        }
                    } else { error("No content") }
                }


                override fun error(error: String) {
                    mAct.runOnUiThread {
                        disableTextChangeEvents = false
                        try {
                            // Falls back to the cached feed, not to earlier search results, since
                            // only parseFeed writes the cache.
                            blogEntries = transactionCoordinator.load<Vector<BlogItem>>("blog", feed)!!
                            ocvItems = getOCVItems(blogEntries)
                            buildLayout()
                            return@runOnUiThread
                        } catch (e: Exception){}

                        OCVLog.d("OCV - Caching Error", "No cache for $header")
                        transactionCoordinator.cache("blog", feed, Vector<BlogItem>())
                        if(arguments.get("emptyDataTitle") != null && arguments.get("emptyDataTitle")!= "") noEntries!!.visibility = View.VISIBLE
                        mAct.stopLoading()
                        paginatingView.visibility = View.GONE
                        loadingView.visibility = View.GONE
                        swipeRefreshLayout.isRefreshing = false
                        isLoading = false
                        mAct.displaySnackbar("Nothing to display. Would you like to try to refresh the page?", OCVSnackbarPackage(
                            "Refresh", Delegate { searchAPICall(paginating) }, null
                        ))
                    }
                }
            },
            header = Pair("x-api-key", resources.getString(R.string.aws_api_key)),
            appIDOverride = arguments.get("appID") as String?,
            vars = params,
        )
    }
    /**
     * Returns a language code, not a name. E.g. "es" with ["English", "Español"] returns "es", but
     * with only ["English"] returns "en".
     */
    private fun getDefaultLanguage(userLanguage: String, supportedLanguages: List<String>): String {
        val userLanguageName = LanguageManager.getLanguageFromCode(userLanguage)?.languageName ?: "English"
        return if (supportedLanguages.contains(userLanguageName)) {
            userLanguage
        } else {
            "en"  // Default to English if the user's language is not in the supported languages
        }
    }

    /**
     * Text for the sort description; the four known tokens read as plain phrases.
     */
    private fun getSortingString(currentSort: String): String{
        return when(currentSort) {
            "dateAsc" -> "Date from oldest to newest"
            "dateDesc" -> "Date from newest to oldest"
            "nameAZ" -> "Alphabetical order"
            "nameZA" -> "Reverse alphabetical order"
            else -> "Error getting sort type"
        }
    }

    /**
     * Checked in order, so "largeCell" beats "listCell", which beats "inmateCell"; none gives
     * DEFAULT.
     */
    private fun setLayoutType(){
         layoutType = when{
            subtypes.contains("largeCell") -> LayoutType.LARGE
            subtypes.contains("listCell") -> LayoutType.LIST
            subtypes.contains("inmateCell") -> LayoutType.INMATES
             else -> LayoutType.DEFAULT
        }
    }

    /**
     * Rotation reapplies the orientation rule from onViewInflated and rebuilds with the current
     * entries, with no new request.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutType = LayoutType.LIST
            buildLayout()
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setLayoutType()
            buildLayout()
        }
    }

    /**
     * Layout resource this fragment inflates.
     */
    override fun setLayoutID() { layoutID = R.layout.blog_frag }
    companion object {
        /**
         * Builds a new Moshi per call. The custom adapters are added before the reflective Kotlin
         * factory, so Moshi tries them first for the types they handle. Malformed JSON throws, and
         * a JSON null fails the !!.
         */
        fun getBlogFeed(str: String): BlogFeed{
            val moshi: Moshi = Moshi.Builder()
                .add(AnyBlogExtraMoshiAdapter())
                .add(StringArrayListMoshiAdapter())
                .add(KotlinJsonAdapterFactory())
                .build()
            return moshi.adapter(BlogFeed::class.java).fromJson(str)!!
        }

        /**
         * Wraps each entry in order; an empty list gives an empty result.
         */
        fun getOCVItems(blogs: Vector<BlogItem>): Vector<OCVItem> {
            val returnC = Vector<OCVItem>(0)
            blogs.forEach {
                returnC.add(OCVItem(it))
            }
            return returnC
        }
        /**
         * Stores the args under "args", which the fragment's arguments are read from, after
         * attaching the coordinating activity.
         */
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment = PaginatedBlogFragment().also { f ->
            f.setCoordinatorAct(activity)
            val b = Bundle()
            b.putSerializable("args", args); f.setArguments(b)
        }
    }
}
