/*
 * Builds a toolbar search field with a drop-down list of downloaded items, filtered as the user
 * types. buildConsolidatedSearch returns the inflated toolbar at once. On the first layout pass, a
 * one-shot listener creates the popup, the adapter and all listeners, then starts
 * ConsolidatedParser.parse. The results Vector is shared: SearchResultsDelegate appends to it and
 * the adapter reads it. While the popup is showing, ManifestActivity.silenceBack stays true;
 * clicking cancel, or a row, resets it and dismisses the popup.
 */
package com.norvario.core.manifest.builders

import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvario.core.R
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.recycler.BaseAdapter
import com.norvario.core.base.recycler.BaseViewHolder
import com.norvario.core.features.page.PageFragment
import com.norvario.core.manifest.ConsolidatedParser
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.OCVItem
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.transactions.ValueDelegate
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair
import java.util.Vector

/**
 * The helper classes below reach the activity through mAct for the keyboard and the UI thread.
 */
class ConsolidatedSearchBuilder(val mAct: CoordinatorActivity) {

    class SearchViewHolder(itemView: View) : BaseViewHolder(itemView) {
        var title: TextView = itemView.findViewById<TextView>(R.id.search_result_title)
        var iv: ImageView = itemView.findViewById<ImageView>(R.id.onc_vid_list_icon)
        /**
         * Only title is looked up again here; iv keeps the view found at construction.
         */
        override fun bindViews() {
            title = itemView.findViewById(R.id.search_result_title)
        }
    }


    /**
     * The popup, adapter and download do not exist yet when this returns; they are created on the
     * first global layout.
     */
    fun buildConsolidatedSearch(): ViewGroup {
        Log.d("ConsolidatedSearch", "Building")
        val searchView = LayoutInflater.from(mAct).inflate(R.layout.toolbar_v, null) as ViewGroup
        mAct.updateBGToAppColor(searchView)
        val searchText = searchView.findViewById<EditText>(R.id.foobar_search)

        // Setup waits for layout so searchText is attached and measured before the popup is
        // anchored to it.
        searchText.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing the listener first makes the setup run once; otherwise each layout pass
                // would build another popup and start another download.
                searchText.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val window = PopupWindow(
                    LayoutInflater.from(mAct).inflate(R.layout.search_list, null, false),
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)

                // INPUT_METHOD_NEEDED keeps the keyboard usable while the popup shows, and
                // ADJUST_RESIZE resizes the window rather than covering it.
                window.inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
                window.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                // Gaining focus opens the popup, but losing focus does not close it; only the
                // cancel button does.
                searchText.setOnFocusChangeListener { v, hasFocus ->
                    if (v == searchText && hasFocus) {
                        if (!window.isShowing) {
                            searchView.findViewById<View>(R.id.foobar_cancel).visibility = View.VISIBLE
                            (mAct as ManifestActivity).silenceBack = true
                            // The popup opens under the field, offset 8 dp down and aligned to its
                            // end edge.
                            window.showAsDropDown(searchText, 0, mAct.getDP(8), Gravity.END)
                            Log.d("DROP DOWN", "ACTIVATED")
                        }
                    }
                }

                val clear = searchView.findViewById<View>(R.id.foobar_cancel)
                // Undoes each step of the focus handler: keyboard, focus, cancel button, back flag
                // and popup.
                clear.setOnClickListener {
                    mAct.hideKeyboard()
                    // Clearing focus lets the next tap on the field gain focus again and reopen
                    // the popup.
                    searchText.clearFocus()
                    it.visibility = View.GONE
                    (mAct as ManifestActivity).silenceBack = false
                    window.dismiss()
                }

                val searchResults = window.contentView.findViewById<RecyclerView>(R.id.search_list)
                searchResults.layoutManager = LinearLayoutManager(mAct)

                val foobarClear = searchView.findViewById<View>(R.id.clear)
                // Emptying the text makes SearchTextWatcher hide this button and refilter with an
                // empty query.
                foobarClear.setOnClickListener {
                    searchText.setText("")
                }


                searchResults.addOnScrollListener(SearchScrollListener(this@ConsolidatedSearchBuilder))

                // Starts empty and fills only when SearchResultsDelegate receives the download.
                val results = Vector<OCVItem>()

                val adapter = object: BaseAdapter<SearchViewHolder, OCVItem>(mAct, searchResults, results, R.layout.search_item){
                    override fun instantiateViewHolder(parent: ViewGroup, viewType: Int): SearchViewHolder {
                        return SearchViewHolder(getView(parent))
                    }

                    override fun onBind(vh: SearchViewHolder, item: OCVItem, position: Int) {
                        // Titles are shown upper-cased; inFilter lower-cases both sides, so
                        // display case does not affect matching.
                        vh.title.text = item.title.uppercase()
                        if(item.title.isNotEmpty()) {
                            vh.iv.visibility = View.VISIBLE
                        } else {
                            vh.iv.visibility = View.GONE
                        }
                        // Clicking the cancel view first dismisses the popup and restores back
                        // handling; then the page fragment is pushed with the item and its title.
                        vh.itemView.setOnClickListener {
                            searchView.findViewById<View>(R.id.foobar_cancel).callOnClick()

                            FragmentCoordinator.getInstance().newFragment(
                                PageFragment.newInstance(
                                OCVArgs(SerialPair("title", item.title), SerialPair("item", item)), mAct))
                        }
                    }

                    // Case-insensitive substring match on title or description; e.g. filter "MAP"
                    // matches title "Site map". An empty filter matches every item, because
                    // contains("") is true.
                    override fun inFilter(data: OCVItem, filter: String): Boolean {
                        if (data.title.lowercase().contains(filter.lowercase())
                            || data.description.lowercase().contains(filter.lowercase())) {
                            return true
                        } else {
                            return false
                        }
                    }
                }

                val downloadingLayout = window.contentView.findViewById<RelativeLayout>(R.id.search_downloading)
                val progressText = downloadingLayout.findViewById<TextView>(R.id.search_progress)
                val progressBar = downloadingLayout.findViewById<ProgressBar>(R.id.pb_search)


                // Added only after the adapter exists, since each text change calls
                // adapter.filter.
                searchText.addTextChangedListener(SearchTextWatcher(adapter, searchView, this@ConsolidatedSearchBuilder))

                val searchResultsDelegate = SearchResultsDelegate(downloadingLayout, results)
                val searchProgressDelegate = SearchProgressDelegate(
                    this@ConsolidatedSearchBuilder, progressBar, progressText
                )

                val url = "https://cdn.appvendor.example/apps/${mAct.getString(R.string.app_id)}/public/consolidated_download.json"
                // Results and progress come back through the two delegates.
                ConsolidatedParser.parse(searchResultsDelegate, url, searchProgressDelegate)
            }
        })
        return searchView
    }
}

// Hides the keyboard once the user starts dragging the result list
private class SearchScrollListener(private val builder: ConsolidatedSearchBuilder) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        // Only the start of a drag hides the keyboard; settling and idle states leave it open.
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            builder.mAct.hideKeyboard()
        }
    }
}

// Filters the results as the query changes and toggles the clear button
private class SearchTextWatcher(
    private val adapter: BaseAdapter<ConsolidatedSearchBuilder.SearchViewHolder, OCVItem>,
    private val searchView: ViewGroup,
    private val builder: ConsolidatedSearchBuilder
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // A null or empty query hides the clear button.
        searchView.findViewById<View>(R.id.clear).visibility =
            if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
        // Filtering runs on the UI thread, with a null Editable treated as an empty query.
        builder.mAct.runOnUiThread {
            adapter.filter(s?.toString() ?: "")
        }
    }
}

// Fills the result list with the downloaded items, sorted by title
private class SearchResultsDelegate(
    private val downloadingLayout: RelativeLayout,
    private val results: Vector<OCVItem>
) : ReturnDelegate<Vector<OCVItem>> {
    override fun receive(items: Vector<OCVItem>) {
        // Hiding the downloading layout reveals the list once the items arrive.
        downloadingLayout.visibility = View.GONE
        // Only this batch is sorted; anything already in results stays ahead of it.
        results.addAll(items.sortedWith(TitleComparator))
    }

    override fun error(error: String) {}
}

// Shows the download progress of the consolidated data
private class SearchProgressDelegate(
    private val builder: ConsolidatedSearchBuilder,
    private val progressBar: ProgressBar,
    private val progressText: TextView
) : ValueDelegate<Int> {
    override fun execute(value: Int) {
        // Posting to the UI thread lets the parser report progress from any thread; the text shows
        // the bare number.
        builder.mAct.runOnUiThread {
            progressBar.progress = value
            progressText.text = value.toString()
        }
    }
}
