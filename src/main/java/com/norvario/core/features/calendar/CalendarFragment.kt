/*
 * Shows a searchable list of calendar events fetched as JSON, grouped by day. onViewInflated sets
 * up the search bar and list, then calls parseFeed. parseFeed fetches the feed and, on the UI
 * thread, passes the response through getCalenderFeed and postProcess. postProcess gives each
 * event local dates and inserts day header rows into items, then bind attaches EventAdapter with a
 * sticky-header layout manager and scrolls to the event nearest the current time. subtypes and
 * items are the state shared along this path.
 */
package com.norvario.core.features.calendar

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.brandongogetap.stickyheaders.StickyLayoutManager
import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.recycler.BaseAdapter
import com.norvario.core.base.recycler.BaseViewHolder
import com.norvario.core.error.OCVLog
import com.norvario.core.models.OCVCalendarItem
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import java.io.Serializable
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone
import java.util.Vector
import net.steamcrafted.materialiconlib.MaterialDrawableBuilder
import net.steamcrafted.materialiconlib.MaterialIconView

class CalendarFragment : OCVFragment() {
  
  /**
   * Resolved lazily on first use, so the lookup only happens after the layout exists; it shows
   * either the feed's custom empty message or the default one.
   */
  private val emptyDataTitle: TextView by lazy { findViewById<TextView>(R.id.no_entries) }

  companion object Companion {
    /**
     * Wraps args into a Bundle under the "args" key and links the fragment to the coordinator
     * activity before it is returned.
     */
    fun newInstance(args: OCVArgs?, activity: CoordinatorActivity): BaseFragment {
      val f = CalendarFragment()
      f.setCoordinatorAct(activity)
      val b = Bundle()
      b.putSerializable("args", args)
      f.setArguments(b)
      return f
    }
  }

  var calendarList: RecyclerView? = null
  /**
   * Sorted events with day header rows inserted by postProcess; stays null until a feed has been
   * processed, and then bind only stops the loading indicator.
   */
  var items: Vector<OCVCalendarItem>? = null
  /**
   * Display options from the "subtypes" argument; when it contains "noTimes", event rows show date
   * ranges instead of clock times.
   */
  private var subtypes: ArrayList<String>? = null
  override fun onViewInflated() {

    subtypes = this.arguments.get("subtypes") as ArrayList<String>?
    val searchBar = this.findViewById<LinearLayout>(R.id.searchBar)

    val icon = searchBar.findViewById<MaterialIconView>(R.id.searchIcon)
    icon.setIcon(MaterialDrawableBuilder.IconValue.TABLE_SEARCH)
    searchBar.setBackgroundColor(mAct.navBarColor)
    // Must be assigned before parseFeed runs, because bind only attaches the adapter when this
    // list is non-null.
    this.calendarList = this.findViewById<RecyclerView>(R.id.calendar_list)

    parseFeed()
  }


  fun parseFeed() {

    // Paired with the stopLoading call at the start of bind, which runs whether or not parsing
    // succeeded.
    this.mAct.startLoading()

    val feed = this.arguments.get("feed") as String

    APICoordinator.getInstance().GET(feed, object: ReturnDelegate<String> {
      override fun receive(value: String) {
        // Parsing and all view changes run on the UI thread.
        mAct.runOnUiThread {
          try {

            // Local value that hides the field: this is the raw parsed list without headers, while
            // postProcess writes the grouped list into the field.
            val items = getCalenderFeed(value)

            postProcess(items)

            // The custom message is used only when the feed parsed to an empty list and
            // "emptyDataTitle" is a non-empty value, which may contain HTML; otherwise the default
            // text is set and bind decides visibility.
            val emptyDataText: String?
            if (items!!.isEmpty() && this@CalendarFragment.arguments.get("emptyDataTitle") != null && this@CalendarFragment.arguments.get("emptyDataTitle") != "") {
              emptyDataText = this@CalendarFragment.arguments.get("emptyDataTitle") as String
              emptyDataTitle.text = HtmlCompat.fromHtml(emptyDataText, 0)
              calendarList!!.visibility = View.GONE
              emptyDataTitle.visibility = View.VISIBLE
            } else {
              emptyDataTitle.text = "No calendar events to show"
            }
          } catch (e: Exception) {
            // Inside this lambda, this is the ReturnDelegate. A null feed, malformed JSON, or an
            // event without a start or end time therefore ends up in the delegate's error method,
            // which pops the fragment and shows a toast.
            this.error("Parsing failed")
          }
          // Runs after either branch; if parsing failed, the items field is still null and bind
          // only stops the loading indicator.
          this@CalendarFragment.bind()
        }

      }

      override fun error (error: String) {
        // A failed request takes this screen off the back stack instead of leaving an empty list
        // on screen.
        FragmentCoordinator.getInstance().popBackStack(this@CalendarFragment)
        mAct.displayToast("There was an error getting the content. " +
          "Check your internet connection and make sure your app is up-to-date.")
      }
    }, null, ArrayList(), "")
  }

  fun bind () {

    mAct.stopLoading()
    val search = this.findViewById<EditText>(R.id.search)

    val calendarList = this.calendarList;
    val items = this.items

    if (calendarList != null && items != null) {
      val adapter = EventAdapter(this.mAct, calendarList, items, -1)
      // StickyLayoutManager keeps the current day header pinned at the top while scrolling, using
      // the adapter as its StickyHeaderHandler.
      val manager = StickyLayoutManager(getContext(), adapter)

      calendarList.adapter = adapter;
      calendarList.layoutManager = manager

      // Filter the list as the search text changes
      search.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
          // Sends the whole current query on every change; whether a row matches is decided by
          // inFilter.
          adapter.filter(s.toString())
        }

        override fun afterTextChanged(s: Editable?) {}
      })

      if (items.isNotEmpty()) {
        // The index is taken in the list that includes headers, so the scroll lands on the event
        // row itself, not on its day header.
        calendarList.scrollToPosition(items.indexOf(this.getEventClosestToToday()))
      } else {
        // Only reached when the parsed feed was empty, since every event adds at least its own
        // row; the message set in parseFeed is shown in place of the list.
        calendarList.visibility = View.GONE
        emptyDataTitle.visibility = View.VISIBLE
      }
    }
  }

  /**
   * Scans every row, headers included, for the start nearest the current time in either direction.
   * While the current pick has no startDateRaw, each row replaces it. Once the pick has a date,
   * only a dated row that is strictly closer wins, so ties keep the earlier row. If no row has a
   * start, the last row is returned. items must be non-empty.
   */
  private fun getEventClosestToToday (): OCVCalendarItem {
    var closest = this.items!![0];

    for (event in this.items!!) {

      // An event without a start date is replaced by the next one
      if (closest.startDateRaw != null) {
        if (event.startDateRaw == null || !isEventDateCloser(event, closest)) {
          continue;
        }
      }

      closest = event
    }

    return closest
  }
  /**
   * With now at 1000, a pick starting at 900 (distance 100) loses to a row at 1050 (distance 50),
   * but not to one at 1100 (distance 100).
   */
  private fun isEventDateCloser(item: OCVCalendarItem, closest: OCVCalendarItem): Boolean {
    // Current time in epoch seconds, the same unit that postProcess passes to
    // Instant.ofEpochSecond for startDateRaw.
    val date = System.currentTimeMillis() / 1000

// Check if either event starts
// closer to today than the other

    return Math.abs(item.startDateRaw!! - date) <
      Math.abs(closest.startDateRaw!! - date)
  }

  /**
   * Reads the body as a JSON array of OCVCalendarItem through Moshi's reflective Kotlin adapter. A
   * JSON null yields null, and malformed JSON throws, which parseFeed's catch routes to the error
   * path.
   */
  @Throws(IOException::class)
  fun getCalenderFeed(json: String): List<OCVCalendarItem>? {
    val newItem = Types.newParameterizedType(
      MutableList::class.java,
      OCVCalendarItem::class.java
    )
    val adapter = Moshi.Builder()
      .add(KotlinJsonAdapterFactory())
      .build()
      .adapter<MutableList<OCVCalendarItem>?>(newItem)

    var eventsfeed: MutableList<OCVCalendarItem>? = adapter.fromJson(json)

    return eventsfeed
  }

  /**
   * Every event must have both startDateRaw and endDateRaw; a missing one throws before items is
   * replaced.
   */
  fun postProcess(parsedItems:List<OCVCalendarItem>?) {
    // A null feed leaves items as it was.
    if (parsedItems == null) return

    // Precalculate dates in the
    // system default timezone
    parsedItems.forEach {
      it.apply {
        // Converts epoch seconds to date-times in the device's zone, so day grouping and the
        // displayed times follow local time.
        startDateProcessed = OffsetDateTime.ofInstant(
          Instant
            .ofEpochSecond(startDateRaw!!),
          ZoneId.systemDefault())
        endDateProcessed = OffsetDateTime.ofInstant(
          Instant
            .ofEpochSecond(endDateRaw!!),
          ZoneId.systemDefault())
      }
    }

    // Events are sorted by start, and a header row goes before the first event of each local day.
    // For example, starts at 9:00 and 15:00 on one day and 10:00 on the next give header, event,
    // event, header, event.
    val newItems = ArrayList<OCVCalendarItem>()
    // Inject section header into items
    val sortedItems = parsedItems.sortedBy { it.startDateRaw }
    sortedItems.forEachIndexed { i, item ->
      val formatter =
        DateTimeFormatter.ofPattern("EEEE, MMMM dd", Locale.getDefault())
      val formatter2 =
        DateTimeFormatter.ISO_LOCAL_DATE
      // Days are compared as year-month-day strings, so the same weekday and month in different
      // years still get separate headers.
      val date2 = item.startDateProcessed?.format(formatter2)
      val date1: String? = sortedItems.getOrNull(i-1)?.startDateProcessed?.format(formatter2)

      // Insert new group header if this is the first or
      // items' start date is different than the previous
      if (i == 0 || !date2.equals(date1, false)) {
        // Header rows are bare OCVCalendarItem instances with isHeader set; getItemViewType reads
        // that flag to choose the header layout.
        val header = OCVCalendarItem().apply {
          isHeader = true
        }
        val startDate = item.startDateProcessed
        if (startDate != null) {
          // The header title shows the full weekday, full month name and two-digit day in the
          // device locale.
          header.title = startDate.format(formatter)
          newItems.add(header)
        }
      }

      // Add item to the
      // array of processed events
      newItems.add(item)
    }

    // Replaces the field as a whole; bind reads this Vector both for the adapter and for the
    // closest-event search.
    items = Vector(newItems)
  }




  override fun setLayoutID () {
    this.layoutID = R.layout.calendar_frag
  }

  override fun onClick(v: View) {

  }

  // ======= VIEW HOLDER ====== //

  private open class EventHolder (itemView: View): BaseViewHolder(itemView) {

    var dateTime: AppCompatTextView? = null
    open var title: TextView? = null
    var type: View? = null

    override fun bindViews () {
      // findViewById returns null rather than throwing for an id the layout lacks, so a layout
      // without these views leaves the fields null.
      if (this.title == null) this.title = itemView.findViewById(R.id.event_title);
      try {
        this.dateTime = itemView.findViewById<AppCompatTextView>(R.id.event_time);
        this.type = itemView.findViewById<View>(R.id.event_type_bg);

      }
      catch (e: Exception) {

      }
    }
  }

  // ======= HEADER ====== //

  private class HeaderHolder (itemView: View): EventHolder(itemView) {

    /**
     * Headers use a different layout, so title is looked up by the header's own id, which bindViews in
     * the base class keeps.
     */
    override var title: TextView? = itemView.findViewById(R.id.header_title_tv)

  }

  // ====== ADAPTER ====== //

  private inner class EventAdapter (context: Context?, recyclerView: RecyclerView, items: Vector<OCVCalendarItem>,
                                    layoutId: Int): BaseAdapter<EventHolder, OCVCalendarItem>(context, recyclerView, items, layoutId),
    StickyHeaderHandler {

    /**
     * 1 marks a header row and 0 an event row; instantiateViewHolder depends on exactly these
     * values to pick the layout and holder class.
     */
    override fun getItemViewType(position: Int): Int {
      val item = this.items[position];

      return if(item.isHeader) 1 else 0;
    }

    override fun instantiateViewHolder (parent: ViewGroup, viewType:Int):EventHolder {

      val v: View
      return if (viewType == 0) {
        v = LayoutInflater.from(mAct).inflate(R.layout.calendar_item, parent, false)
        EventHolder(v)
      } else {
        v = LayoutInflater.from(mAct).inflate(R.layout.section_header, parent, false)
        HeaderHolder(v)
      }
    }

    /**
     * Case-insensitive substring match on the title, description and address, and on the start
     * month's name in the device locale. For example, the query "mar" matches a title containing
     * "Mar" or an event that starts in a month named "March".
     */
    override fun inFilter(item: OCVCalendarItem, filter: String): Boolean {

      val fmt = DateTimeFormatter.ofPattern(
        "MMMM",
        Locale.getDefault())

      val month = item.startDateProcessed?.format(fmt)

      return (item.title?.lowercase(Locale.ENGLISH)?.contains(filter.lowercase(Locale.ENGLISH)) == true)
        || (item.description?.lowercase(Locale.ENGLISH)?.contains(filter.lowercase(Locale.ENGLISH)) == true)
        || (item.address.lowercase(Locale.ENGLISH).contains(filter.lowercase(Locale.ENGLISH)))
        || (month?.lowercase(Locale.ENGLISH)?.contains(filter.lowercase(Locale.ENGLISH)) == true)

    }

    override fun onBind (vh: EventHolder?, event: OCVCalendarItem, position: Int) {


      val fmt = DateTimeFormatter.ofPattern(
        "h:mm a",
        Locale.US);
      val singleDateFormat = DateTimeFormatter.ofPattern(
        "h:mm a",
        Locale.US);
      val dateOnlyFormat = DateTimeFormatter.ofPattern(
        "MMM dd")
      // With "noTimes", the leading comma is dropped, because in that mode the date starts the
      // text instead of following a time.
      var multiDateFormat = DateTimeFormatter.ofPattern(", MMM dd", Locale.US);
      if (subtypes != null) {
        if (subtypes!!.contains("noTimes")) {
          multiDateFormat = DateTimeFormatter.ofPattern(
            "MMM dd",
            Locale.US
          );
        }
      }
      // Header rows only set the title; on a light app color the text is dark gray so it stays
      // readable.
      if (event.isHeader) {
        val vvh = vh as HeaderHolder
        val color = mAct.appColor

        if (mAct.isLightColor(color)) vvh.title!!.setTextColor(Color.DKGRAY)
        else vvh.title!!.setTextColor(color)

        vvh.title!!.text = event.title
      }
      else {
        // Tapping an event opens CalendarDetailFragment2 with the event, subtypes and extend flag;
        // the "adFeed" argument is passed on only when extend is true.
        vh!!.itemView.setOnClickListener {
          FragmentCoordinator.getInstance().newFragment(
            CalendarDetailFragment2.newInstance(
              OCVArgs(
                SerialPair("title", "Calendar Event"),
                SerialPair("item", event),
                SerialPair("subtypes", subtypes),
                SerialPair("adFeed", if (extend) arguments.get("adFeed") as Serializable? else null),
                SerialPair("extend", extend)
              ),
              this@CalendarFragment.mAct
            ) as Fragment
          )
        }

        val tz = TimeZone.getDefault()
        // Short, non-daylight-saving name of the device's default zone, added in parentheses after
        // the time range.
        val posixName = tz.getDisplayName(false, TimeZone.SHORT)

        var dateTimeString = ""

        // In "noTimes" mode only dates appear. If start and end fall on the same day, the text is
        // the end as "MMM dd". If they share a month value, it is "MMM dd - dd". Otherwise it is
        // "MMM dd - MMM dd". An event with no end date gets an empty string.
        if (this@CalendarFragment.subtypes != null) {
          if (this@CalendarFragment.subtypes!!.contains("noTimes")) {
            // The days are compared by their "MMM dd" text, which carries no year.
            if (event.startDateProcessed!!.format(dateOnlyFormat) == event.endDateProcessed?.format(dateOnlyFormat)) {
              if (event.endDateProcessed != null) {
                dateTimeString += event.endDateProcessed!!.format(multiDateFormat);
              }
            }
            else if (event.startDateProcessed!!.month == event.endDateProcessed?.month) {
              val fmt2 = DateTimeFormatter.ofPattern("dd")
              if (event.endDateProcessed != null) {
                dateTimeString += event.startDateProcessed!!.format(dateOnlyFormat) + " - " +
                  event.endDateProcessed!!.format(fmt2)
              }
            }
            else {
              if (event.endDateProcessed != null) {
                dateTimeString += event.startDateProcessed!!.format(dateOnlyFormat) + " - " +
                  event.endDateProcessed!!.format(multiDateFormat)
              }
            }

          }
          else {
            // Produces the start time and, if there is an end, " - end time (zone), MMM dd" of the
            // end date, for example "9:00 AM - 5:30 PM (zone), MMM dd". Without an end, only the
            // start time is shown.
            dateTimeString +=  event.startDateProcessed!!.format(fmt);
            if (event.endDateProcessed != null) {
              dateTimeString += " - " + event.endDateProcessed!!.format(singleDateFormat) + " (" + posixName + ")"
              dateTimeString += event.endDateProcessed!!.format(multiDateFormat)
            }
          }
        }
        else {
          // The same time-range text as the non-"noTimes" branch above, used when no subtypes were
          // given.
          dateTimeString +=  event.startDateProcessed!!.format(fmt);
          if (event.endDateProcessed != null) {
            dateTimeString += " - " + event.endDateProcessed!!.format(singleDateFormat) + " (" + posixName + ")"
            dateTimeString += event.endDateProcessed!!.format(multiDateFormat)
          }
        }


        vh.dateTime!!.text = dateTimeString;
        vh.title!!.text = event.title;
        try {
          val back = vh.type!!.background;
          // Tints the event_type_bg drawable by the type's category name using SRC_ATOP, so the
          // color fills the drawable's shape; a null or unrecognised category gives white.
          back.setColorFilter(when (event.type?.category) {
            "orange" -> Color.parseColor("#FDAE33");
            "red" -> Color.parseColor("#E8384F");
            "pink" -> Color.parseColor("#EA4E9D");
            "purple" -> Color.parseColor("#7F007F");
            "brown" -> Color.parseColor("#8B4513");
            "blue" -> Color.parseColor("#41788C");
            "yellow" -> Color.parseColor("#EECC16");
            "green" -> Color.parseColor("#62BB35");
            "gray" -> Color.parseColor("#8D9F9B");
            "black" -> Color.parseColor("#000000");
            "white" -> Color.parseColor("#FFFFFF");
            else -> Color.WHITE
          }, PorterDuff.Mode.SRC_ATOP)
          vh.type!!.background = back;
        }
        catch (e: Exception) {
          // Reached when the row has no type view or that view has no background; the row is still
          // shown, just without a tint.
          OCVLog.d("OCV - Calendar Bind Error","Could not buildLayout type color")
        }

      }
    }

    override fun onBindViewHolder(holder: EventHolder, position: Int) {

      // Marks the holder as not recyclable before binding, so rows carrying their click listeners
      // and tints are not handed back for reuse.
      holder.setIsRecyclable(false)

      super.onBindViewHolder(holder, position)

    }

    /**
     * The sticky-header library reads this list to find which positions are header rows.
     */
    override fun getAdapterData(): List<*> {
      return items
    }
  }

}
