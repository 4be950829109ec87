/*
 * Shows a paged, sortable list of inmate entries from a feed API, with free-text search and a
 * button for managing notifications. onViewInflated reads the arguments and subtype flags. In list
 * mode it selects a spinner position, whose listener calls parseFeed; search-only mode builds the
 * empty layout straight away. parseFeed and searchAPICall parse the JSON with Moshi into data and
 * inmatesVector in a callback, then post buildLayout to the main thread, which rebuilds the
 * adapter over inmatesVector. Binding the fifth-from-last row raises page and calls
 * parseFeed(true), which appends to the same vector; isLoading and isSearchResult decide when that
 * may happen.
 */
package com.norvario.core.features.appriss_vine

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Pair
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cooltechworks.views.shimmer.ShimmerRecyclerView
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
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.ApprissInmateItem
import com.norvario.core.models.ApprissVineFeed
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.OCVSnackbarPackage
import com.norvario.core.utility.SerialPair
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Vector
import kotlin.math.ceil

class ApprissVineSearchFragment : OCVFragment() {

  lateinit var apiKey: String
  lateinit var inmateSearch: EditText
  /**
   * The backing list for the adapter. It is replaced on a first-page load or a search and appended
   * to on pagination, and it is also cached and handed whole to the detail fragment. buildLayout
   * checks isInitialized because nothing assigns it until a response or a search-only reset
   * arrives.
   */
  lateinit var inmatesVector: Vector<ApprissInmateItem>

  // Display flags, mostly set from the feature subtypes.
  var aspectFit: Boolean = false
  var usePhotos: Boolean = true
  var useSMS: Boolean = true
  var searchShowTotalCount: Boolean = true
  var classic: Boolean = false
  /**
   * The most recently parsed response. After pagination it holds only the newest page, and onBind
   * reads its pagination block to decide whether more pages exist.
   */
  var data: ApprissVineFeed? = null
  internal var adapter: BaseAdapter<InmateViewHolder, ApprissInmateItem>? = null

  // Pagination state: current page and loading flag.
  var page = 1
  var isLoading = false
  /**
   * Set by a search and cleared by a first-page list load; while true, onBind never starts
   * pagination, because search requests carry no page parameter.
   */
  private var isSearchResult = false

  /**
   * True for the searchOnly subtype. Empty queries then clear the list instead of reloading the
   * feed.
   */
  var onlySearch = false
  val inmatesRecycler by lazy { findViewById<RecyclerView>(R.id.inmates_list) }
  private val sortingSpinner by lazy { findViewById<Spinner>(R.id.spinner_sorting) }
  private val searchOnlyView by lazy { findViewById<View>(R.id.search_only) }
  private val managePreviousView by lazy { findViewById<Button>(R.id.manage_notifications) }
  val paginatingView by lazy { findViewById<ProgressBar>(R.id.pagination_loading) }

  /**
   * Defaults to "prod" unless the arguments or the "prep" subtype change it; it is only forwarded
   * to the detail fragment.
   */
  lateinit var apprissStage: String
  var noInmateID = false
  var noVINEList = false
  var noVINEDetail = false
  /**
   * Holds one of dateDesc, dateAsc, nameAZ or nameZA and is sent as the sort parameter of both
   * list and search requests.
   */
  var currentSort = ""

  var manageNotificationText = ""
  var manageNotificationsFeatureID = ""
  var manageNotificationDetailText = ""
  var manageNotificationDetailFeatureID = ""

  override fun onViewInflated() {
    mAct.startLoading()
    this.apiKey = mAct.resources.getString(R.string.prod3_api_key)
    // A missing key falls back to an empty string. An empty manageNotificationsFeatureID makes the
    // notifications button open an external registration page instead of running a manifest
    // feature.
    manageNotificationText = if (arguments.get("apprissRegistrationText") != null) arguments.get("apprissRegistrationText") as String else ""
    manageNotificationsFeatureID = if (arguments.get("apprissRegistrationFeatureID") != null) arguments.get("apprissRegistrationFeatureID") as String else ""
    manageNotificationDetailText = if (arguments.get("apprissRegistrationDetailText") != null) arguments.get("apprissRegistrationDetailText") as String else ""
    manageNotificationDetailFeatureID = if (arguments.get("apprissRegistrationDetailFeatureID") != null) arguments.get("apprissRegistrationDetailFeatureID") as String else ""
    this.apprissStage = arguments.get("apprissStage") as String? ?: "prod"
    // This path segment is appended to both the list and the search endpoints.
    this.url = arguments.get("url") as String? ?: ""

    // Set up the spinner
    val items = arrayListOf(
      "Select sorting method",
      "Date Newest-Oldest",
      "Date Oldest-Newest",
      "A-Z",
      "Z-A"
    )
    // The adapter is built without a backing list, so count and items come from the overrides over
    // items.
    val sortingAdapter = object : ArrayAdapter<String>(mAct, R.layout.spinner_item) {
      override fun getCount(): Int = items.size

      override fun getItem(position: Int): String = items[position]
    }
    sortingSpinner.adapter = sortingAdapter
    sortingSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
      // Every selection, including position 0, resets to page one and reloads. Position 0 leaves
      // currentSort unchanged.
      override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        page = 1
        when (position) {
          1 -> currentSort = "dateDesc"
          2 -> currentSort = "dateAsc"
          3 -> currentSort = "nameAZ"
          4 -> currentSort = "nameZA"
        }
        mAct.startLoading()

        // inmateSearch is assigned only in buildLayout, and this listener can fire before any
        // layout has been built.
        if (this@ApprissVineSearchFragment::inmateSearch.isInitialized) {
          inmateSearch.text.clear()
          mAct.hideKeyboard()
        }

        parseFeed(false)
      }

      override fun onNothingSelected(parent: AdapterView<*>) {}
    }
    if (manageNotificationText.isNotEmpty()) managePreviousView.text = manageNotificationText
    // Check subtype flags, set bools if applicable.
    val subtypes = if (arguments.get("subtype") != null) arguments.get("subtype") as ArrayList<String> else arrayListOf()

    if (subtypes.contains("classic")) classic = true
    if (subtypes.contains("registration-sms")) useSMS = false
    if (subtypes.contains("noImages")) usePhotos = false
    if (subtypes.contains("aspectFit")) aspectFit = true
    if (subtypes.contains("prep")) apprissStage = "prep"
    if (subtypes.contains("noInmateID")) noInmateID = true
    if (subtypes.contains("noVINEList")) {
      noVINEList = true
      managePreviousView.visibility = View.GONE
    }
    if (subtypes.contains("noVINEDetail")) noVINEDetail = true
    if (subtypes.contains("noShowEntryCount")) searchShowTotalCount = false
    if (!subtypes.contains("searchOnly")) {
      searchOnlyView.visibility = View.GONE
      currentSort = when {
        subtypes.contains("nameAZ") -> "nameAZ"
        subtypes.contains("nameZA") -> "nameZA"
        subtypes.contains("dateAsc") -> "dateAsc"
        else -> "dateDesc"
      }
      // Selecting a spinner position triggers the listener above, which performs the first list
      // load.
      setSpinnerToSort()
    } else {
      onlySearch = true
      searchOnlyView.visibility = View.VISIBLE
      inmatesRecycler.visibility = View.GONE
      sortingSpinner.visibility = View.GONE
      // No request is made here; the layout shows the search-only view until a query is entered.
      buildLayout()
    }
  }

  var url = ""
  fun parseFeed(pagination: Boolean) {
    // Pagination requests keep the full-screen loader off; the small paginatingView shown in
    // onBind signals them instead.
    if (!pagination) mAct.startLoading()
    // Each request asks for 25 entries. The page count in onBind, however, uses the limit that the
    // server echoes back.
    val params = arrayListOf(
      Pair("page", page.toString()),
      Pair("sort", currentSort),
      Pair("limit", "25")
    )
    APICoordinator.getInstance().GET("https://vine.prod3.service.example/list/${url}", object: ReturnDelegate<String> {
      override fun receive(value: String?) {
        if (value != null) {
          val adapter = Moshi
            .Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
            .adapter(ApprissVineFeed::class.java)
          // The non-null assertion throws if the body parses to null, and that exception is not
          // routed to the error handler.
          data = adapter.fromJson(value)!!
          // A first-page load replaces the vector and clears isSearchResult, which re-enables
          // pagination after a search.
          if (!pagination) {
            isSearchResult = false
            inmatesVector = Vector(data!!.entries)
            mAct.runOnUiThread { buildLayout() } // MUST run this on the main thread
          } else {
            // Pages are appended to the existing vector and handed back to the current adapter
            // rather than rebuilding the layout.
            inmatesVector.addAll(data!!.entries)
            mAct.runOnUiThread {
              this@ApprissVineSearchFragment.adapter!!.items = inmatesVector
              isLoading = false
              paginatingView.visibility = View.GONE
            }
          }
          // Runs for both first-page and paginated loads, so the cache always holds the full
          // accumulated list.
          TransactionCoordinator.getInstance().cache("inmates_list", arguments.get("analyticsID") as String? ?: "", inmatesVector)
        } else error("No content")
      }

      override fun error(error: String) {
        // Retry always restarts from page one with a full list load.
        mAct.displaySnackbar("There was an error loading the content. Would you like to retry?", OCVSnackbarPackage("Retry") {
          page = 1
          parseFeed(false)
        })
        OCVLog.e("OCV - Critical Error", error)
        mAct.runOnUiThread {
          if (pagination) {
            // Undoes the page++ done in onBind, so the next scroll retries the same page.
            page--
            isLoading = false
            paginatingView.visibility = View.GONE
          }
          // Rebuilds from whatever vector already exists. If none was ever loaded, the empty-list
          // branch runs.
          buildLayout()
        }
      }
    }, Pair("x-api-key", apiKey), params, "")
  }

  /**
   * Rebinds the search bar listeners and the notifications button, then recreates the adapter from
   * inmatesVector. It touches views, so it must run on the main thread.
   */
  fun buildLayout() {
    // Initialize search bar.
    val searchBar = findViewById<ConstraintLayout>(R.id.searchBar)
    searchBar.setBackgroundColor(mAct.navBarColor)
    inmateSearch = searchBar.findViewById(R.id.inmate_search)
    // With totalInmates 120, the hint reads "Search 120 Entries". A missing pagination block or
    // count falls back to the default hint.
    val hintText = if (searchShowTotalCount) {
      val total = data?.pagination?.totalInmates
      if (total == null) {
        "Search by Name or Inmate ID" // Default hint text.
      } else {
        "Search ${data!!.pagination!!.totalInmates} Entries"
      }
    } else {
      "Search by Name or Inmate ID" // Default hint text.
    }
    inmateSearch.hint = hintText

    // Search, Done or Enter triggers the query. The listener returns true for every action, so the
    // keyboard's own handling is always consumed.
    inmateSearch.setOnEditorActionListener { _: TextView, actionId: Int, event: KeyEvent? ->
      if (actionId == EditorInfo.IME_ACTION_SEARCH ||
        actionId == EditorInfo.IME_ACTION_DONE ||
        (event?.keyCode == KeyEvent.KEYCODE_ENTER)
      ) {
        mAct.hideKeyboard()
        // A blank query resets to page one: in search-only mode it empties the list, otherwise it
        // reloads the feed.
        if (inmateSearch.text.trim().isEmpty()) {
          inmateSearch.text.clear()
          page = 1
          if (onlySearch) {
            inmatesVector = Vector()
            buildLayout()
          } else {
            parseFeed(false)
          }
        } else {
          val searchParam = inmateSearch.text.toString()
          searchAPICall(searchParam)
        }
      }
      true
    }

    inmateSearch.setOnKeyListener { _: View, keyCode: Int, _: KeyEvent ->
      val searchText = inmateSearch.text.toString()

      // Deleting down to an empty query resets the list.
      if ((keyCode == KeyEvent.KEYCODE_DEL) && (searchText.length < 2)) {
        inmateSearch.text.clear()
        page = 1
        if (onlySearch) {
          inmatesVector = Vector()
          buildLayout()
        } else {
          parseFeed(false)
        }
        true
      } else {
        false
      }
    }

    // Manage notifications button.
    val notifications = findViewById<Button>(R.id.manage_notifications)

    if (notifications != null) {
      mAct.updateBGToAppColor(notifications)
      notifications.setOnClickListener {
        if (manageNotificationsFeatureID.isNotEmpty()) {
          val runner = ManifestActionRunner.getInstance()
          // The cast assumes the host activity is a ManifestActivity. A missing manifest or
          // feature ID silently does nothing.
          val manifest = (mAct as ManifestActivity).manifest
          manifest?.let { mani ->
            val feature = mani.features?.get(manageNotificationsFeatureID)
            feature?.let { f -> runner.runFeature(mani, f) }
          }
        } else {
          // With no feature ID configured, the classic subtype chooses which external registration
          // page opens.
          val URL = if (classic) {
            "https://vinelink.com/classic/#/home"
          } else {
            "https://vinelink.vineapps.com/search/person/registration"
          }

          TransactionCoordinator.getInstance().openLink(URL)
        }
      }
    }

    // Search date range, currently hidden
    val dateRange = findViewById<ImageView>(R.id.search_date_range)
    dateRange.visibility = View.INVISIBLE

    mAct.stopLoading()

    // Layout-Building....
    val layout = LinearLayoutManager(mAct)
    layout.setSmoothScrollbarEnabled(true)
    val framelayout = findViewById<FrameLayout>(R.id.inmates_frame)
    inmatesRecycler.layoutManager = layout

    // Hides the shimmer placeholder list once real content or an empty state is shown.
    framelayout.findViewById<ShimmerRecyclerView>(R.id.inmates_preview).visibility = View.GONE

    // The adapter is recreated on every build; with no entries in list mode the previous adapter
    // is detached from the recycler.
    if (::inmatesVector.isInitialized && inmatesVector.size != 0) {
      inmatesRecycler.visibility = View.VISIBLE
      searchOnlyView.visibility = View.GONE
      adapter = object :
        BaseAdapter<InmateViewHolder, ApprissInmateItem>(mAct, inmatesRecycler, inmatesVector, R.layout.inmate_cell) {
        override fun instantiateViewHolder(parent: ViewGroup, viewType: Int): InmateViewHolder {
          return InmateViewHolder(getView(parent))
        }

        override fun onBind(holder: InmateViewHolder?, item: ApprissInmateItem?, position: Int) {
          val feed = data!!
          if (feed.pagination != null) {
            feed.pagination?.let {
              // Pagination starts when the row five from the end binds. For example, 60 total with
              // limit 25 gives ceil(2.4) = 3 pages, so pages 2 and 3 load and then the check 3 >=
              // 4 fails.
              if (position == inmatesVector.size - 5 && !isLoading && !isSearchResult) {
                if (ceil(it.totalInmates!!.toDouble() / it.limit!!) >= page + 1) {
                  paginatingView.visibility = View.VISIBLE
                  page++
                  isLoading = true
                  parseFeed(true)
                }
              }
            }
          }

          if (holder != null && item != null) {
            holder.inmateName.text = item.title
            // Visibility is reset before each decision because view holders are recycled between
            // rows.
            holder.inmateID.visibility = View.VISIBLE

            if (item.inmateID == null || noInmateID)
              holder.inmateID.visibility = View.GONE
            else
              holder.inmateID.text = "Inmate ID: ${item.inmateID}"

            holder.status.visibility = View.VISIBLE
            if (item.custodyStatus != null) {
              holder.status.text = "Status: ${item.custodyStatus}"
            } else {
              holder.status.visibility = View.GONE
            }

            if (item.date == null) {
              holder.admitDate.text = "No date available."
            } else {
              // Date(sec).time equals sec, so this only tests for a zero timestamp.
              if (Date(item.date!!.sec!!).time == 0L) {
                holder.admitDate.text = "No date provided."
              } else {
                val mCalender2 = Calendar.getInstance()
                // The timestamp is in seconds and is converted to milliseconds; for example, sec
                // 86400 becomes 86,400,000 ms.
                mCalender2.timeInMillis = item.date!!.sec!! * 1000
                holder.admitDate.text = "Date: " + SimpleDateFormat("MMMM d, y", Locale.ENGLISH).format(mCalender2.time)
              }
            }

            if (!usePhotos) {
              holder.inmatePhoto.visibility = View.GONE
            } else {
              if (aspectFit)
                holder.inmatePhoto.scaleType = ImageView.ScaleType.FIT_CENTER

              // Loads the first image's small URL. The scale type changes only when aspectFit is
              // set; otherwise the layout's own scale type stays.
              Glide.with(mAct).load(item.images[0].small).into(holder.inmatePhoto)
            }

            holder.itemView.setOnClickListener {
              // On inmate click, open the detail view
              val frag = ApprissVineDetailFragment.newInstance(
                OCVArgs(
                  SerialPair("title", item.title),
                  SerialPair("inmate", item),
                  SerialPair("form", arguments.get("form")),
                  SerialPair("usePhotos", usePhotos),
                  SerialPair("useSMS", useSMS),
                  SerialPair("classic", classic),
                  SerialPair("apiKey", apiKey),
                  SerialPair("appID", arguments.get("appID")),
                  SerialPair("apprissStage", apprissStage),
                  SerialPair("inmates", inmatesVector),
                  SerialPair("noVINEDetail", noVINEDetail),
                  SerialPair("adFeed", if (extend) arguments.get("adFeed") else null),
                  SerialPair("extend", extend),
                  SerialPair("apprissNotificationDetailText", manageNotificationDetailText),
                  SerialPair("apprissNotificationDetailFeatureID", manageNotificationDetailFeatureID)
                ), mAct
              )

              FragmentCoordinator.getInstance().newFragment(frag)
            }
          }
        }
      }

      // Gives screen readers the current sort order, since the spinner's text alone may read as
      // the placeholder.
      sortingSpinner.contentDescription =
        "This list is sorted by " + getSortingString(currentSort) + "."
    } else {
      // No inmates have been returned from the API.
      if (onlySearch) {
        searchOnlyView.visibility = View.VISIBLE
        inmatesRecycler.visibility = View.GONE
        findViewById<TextView>(R.id.no_entries).visibility = View.GONE
      } else {
        // Detaching the adapter leaves the list blank rather than showing stale rows from a
        // previous load.
        inmatesRecycler.adapter = null
        findViewById<RelativeLayout>(R.id.inmates_frag).background =
          ColorDrawable(Color.WHITE)
      }
    }
  }

  /**
   * Searches the entries through the API.
   * @param searchText The text to search for.
   */
  private fun searchAPICall(searchText: String) {
    mAct.startLoading()
    val params = arrayListOf(
      Pair("q", searchText),
      Pair("sort", currentSort)
    )
    // The search endpoint gets only the query and sort, so results arrive as a single unpaged set.
    APICoordinator.getInstance().GET("https://vine.prod3.service.example/search/${url}", object : ReturnDelegate<String> {
      override fun receive(value: String?) {
        if (value != null) {
          val adapter = Moshi
            .Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
            .adapter(ApprissVineFeed::class.java)
          // A search result replaces the list outright; search has no page parameter, so scrolling
          // a search result does not fetch list pages and the page counter restarts.
          data = adapter.fromJson(value)!!
          // Marking the result as a search stops onBind from paginating it, and page is reset so a
          // later list load starts fresh.
          isSearchResult = true
          page = 1
          inmatesVector = Vector(data!!.entries)
          mAct.runOnUiThread { buildLayout() } // MUST run this on the main thread
        } else error("Search didn't receive meaningful response: Check Internet")
      }

      override fun error(error: String) {
        mAct.displaySnackbar("There was an error loading the content. Would you like to retry?", OCVSnackbarPackage("Retry") {
          // Retry reloads the first list page rather than repeating the search.
          page = 1
          parseFeed(false)
        })
        OCVLog.e("OCV - Critical Error", error)
        // Only the loader is stopped; the current list and layout stay as they were.
        mAct.runOnUiThread { mAct.stopLoading() }
      }
    }, Pair("x-api-key", apiKey), params, "")
  }

  /**
   * Maps the sort key to the spinner position used by the listener's when block. Unknown keys fall
   * back to position 1, dateDesc.
   */
  private fun setSpinnerToSort() {
    when (currentSort) {
      "dateDesc" -> sortingSpinner.setSelection(1)
      "dateAsc" -> sortingSpinner.setSelection(2)
      "nameAZ" -> sortingSpinner.setSelection(3)
      "nameZA" -> sortingSpinner.setSelection(4)
      else -> sortingSpinner.setSelection(1)
    }
  }

  /**
   * Produces the readable sort description used for the spinner's content description.
   */
  private fun getSortingString(currentSort: String): String {
    return when (currentSort) {
      "dateDesc" -> "Date from newest to oldest"
      "dateAsc" -> "Date from oldest to newest"
      "nameAZ" -> "Alphabetical order"
      "nameZA" -> "Reverse alphabetical order"
      else -> "Error getting sort type"
    }
  }

  override fun setLayoutID() {
    layoutID = R.layout.inmate_frag
  }

  override fun onClick(v: View) {}

  /**
   * Inner class, so bind code can reach fragment state; bindViews looks up the row's views once
   * per holder.
   */
  inner class InmateViewHolder(itemView: View) : BaseViewHolder(itemView) {

    lateinit var inmatePhoto: ImageView
    lateinit var inmateName: TextView
    lateinit var inmateID: TextView
    lateinit var status: TextView
    lateinit var admitDate: TextView

    override fun bindViews() {
      inmatePhoto = findViewById(R.id.inmate_photo)
      inmateName = findViewById(R.id.inmate_name)
      inmateID = findViewById(R.id.inmate_id)
      status = findViewById(R.id.custody_status)
      admitDate = findViewById(R.id.admit_date)
    }
  }

  companion object {

    @JvmStatic
    fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
      val frag: BaseFragment = ApprissVineSearchFragment()
      frag.setCoordinatorAct(activity)
      val bundle = Bundle()
      bundle.putSerializable("args", args)
      frag.setArguments(bundle)
      return frag
    }
  }
}
