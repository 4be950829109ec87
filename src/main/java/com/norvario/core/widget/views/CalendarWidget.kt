/*
 * Shows a calendar widget as two cards, "Today" on the left and "Next Event" on the right. It
 * reads a JSON widget payload from the fragment arguments and, for a language other than English,
 * copies translated field values onto it by reflection. It then fetches the feed URL, parses the
 * event list and fills the cards. When the request returns a null body, it redraws from the last
 * cached list instead. initializer must run before updateTheUI, because the view maps it fills are
 * what the UI code writes to. A tap opens the full calendar, and onViewInflated runs again when
 * that screen is popped.
 */
package com.norvario.core.widget.views

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.features.calendar.CalendarFragment
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.OCVCalendarItem
import com.norvario.core.models.WidgetPayload
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair
import com.norvario.core.widget.models.CalendarWidgetFeed
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import java.lang.reflect.Field
import java.lang.reflect.ParameterizedType
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

class CalendarWidget : OCVFragment() {

    private val TAG  = "CalendarWidget - "
    private var mainLayout: LinearLayout? = null

    /**
     * Keyed by "left"/"right" and by text view role; they stay null until initializer runs, so the
     * ?. writes in updateTheUI skip any map or key that is absent.
     */
    private var cardViews :Map<String, CardView>? = null
    private var cardViewLinearLayouts :Map<String, LinearLayout>? = null
    private var textViews :Map<String, TextView>? = null

    /**
     * Stores the parsed items and feed URL under "calendar_widget", so that a later null response
     * can still draw the last known events.
     */
    private val transactionCoordinator : TransactionCoordinator = TransactionCoordinator.getInstance()

    override fun onViewInflated() {
        arguments?.let {
            // The unchecked cast throws if "payload" is missing or is not a String, and that
            // exception is not caught here.
            val toObj = it["payload"] as String
            val activity = mAct as ManifestActivity
            // Decoded as CalendarWidgetFeed but held as WidgetPayload; the !! throws if the JSON
            // is the literal null.
            val payloadObj: WidgetPayload = Moshi.Builder()
                .add(KotlinJsonAdapterFactory())
                .build()
                .adapter(CalendarWidgetFeed::class.java)
                .fromJson(toObj)!!

            //Get language code
            val languageCode: String = activity.languageCode
            //If language code is not English
            if (languageCode != "en") { //If translationObject contains language code
                // Translation runs only for a non-"en" language code that has an entry in
                // translationObject; otherwise the payload keeps its decoded values.
                if (payloadObj.translationObject != null && payloadObj.translationObject!!.containsKey(languageCode)) {
                    try {
                        //Gets translationObject for certain language code
                        //and stores values into corresponding fields (if not null)
                        val translationObj = payloadObj.translationObject?.get(languageCode)
                        if (translationObj != null) {
                            // Each field declared on the translation object's class is read and
                            // written back onto payloadObj through the same Field. Field.set
                            // throws IllegalArgumentException when payloadObj is not an instance
                            // of that declaring class, which lands in the catch below.
                            val fields: Array<Field> = translationObj.javaClass.declaredFields
                            for (field in fields) {
                                field.isAccessible = true
                                // Null values and empty strings are skipped, and so is the field
                                // named "translation", so untranslated text survives wherever the
                                // translation has a gap.
                                val value = field[translationObj]
                                //value exists
                                if (value != null) {
                                    //field is not in blacklist
                                    if (field.name != "translation" &&  //value is not empty string (for string fields)
                                        !(value is String && value == "")
                                    ) {
                                        field[payloadObj] = value
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Fields copied before a failure stay applied; only the rest of the loop
                        // is lost.
                        Log.e(
                            "Translation",
                            if (e.message != null) e.message!! else "Error with translating features"
                        )
                    }
                }
            }
            // Cast back to reach url, which the rest of the method needs.
            val feed = payloadObj as CalendarWidgetFeed

            // Runs before parseMe so that the view maps exist by the time the async callback calls
            // updateTheUI.
            initializer()

            // With no URL no request is made, and the cards keep whatever the layout defines.
            if(!feed.url.isNullOrEmpty()) {
                parseMe(feed)
            }
            else{
                Log.d(TAG, "onViewInflated: feed.url is null/empty")
            }
        }

    }

    /**
     * Picks two events: the one whose start is closest to now in either direction, then the
     * closest of the rest that starts at or after now. Example, with now at 10:00: A today at
     * 09:00, B tomorrow at 09:00, C yesterday. First is A (1h away); after removing A, only B
     * passes the filter, so the left card shows A and the right card shows B.
     */
    private fun updateTheUI(calendarEvents: List<OCVCalendarItem>, url: String){
        var firstEvent: OCVCalendarItem? = null
        var secondEvent: OCVCalendarItem? = null
        // A copy, so that remove and clear never touch the caller's list, which parseMe also
        // caches.
        val calEvents: ArrayList<OCVCalendarItem> = ArrayList(calendarEvents)
        firstEvent = getEventClosestToToday(calEvents)
        // The first pick is removed so the second lookup returns a different item: the closest
        // event that has not started yet, or null when there is none.
        calEvents.remove(firstEvent)
        // startDateRaw and endDateRaw are seconds; multiplying by 1000 makes them comparable with
        // millisecond clock values.
        secondEvent = getEventClosestToToday(ArrayList(calEvents.filter { it.startDateRaw != null && it.startDateRaw!! * 1000 >= System.currentTimeMillis() }))
        calEvents.clear()


        //Dates of events
            val startDate0: Date = Date(firstEvent!!.startDateRaw!! * 1000)
            val endDate0: Date = Date(firstEvent!!.endDateRaw!! * 1000)
        // yyyyMMdd strings compare calendar days in the default time zone.
        val sdf = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH)

        //sets TV titles
        textViews?.get("leftTitle")?.text = "Today"

        var hasEventToday = false
        // The left card is filled only when the closest event starts on today's date.
        if (sdf.format(Calendar.getInstance().time) == sdf.format(startDate0)) {
            //checks if the closest event starts today

            if (startDate0 > endDate0 && endDate0.time != 0L) {
                // Reached when start is after end and end is nonzero; an end of 0 is treated as
                // open-ended, both here and in formatTheDateTime.
                textViews?.get("leftDate")?.text = "Error:"
                textViews?.get("leftDescription")?.text = "Dates are wrong"
            } else {
                // Falls back to text when formatTheDateTime returns null.
                textViews?.get("leftDate")?.text = formatTheDateTime(firstEvent) ?: "Dates are wrong"
                textViews?.get("leftDescription")?.text = firstEvent.title
            }
            // Read below to hide the right card rather than repeat a stale event.
            hasEventToday = true
        } else  {
            //no event today: hide the left card and show the next event in the right card
            cardViews?.get("left")?.visibility = View.GONE
            // With no event today, the closest event moves to the right card when it has not
            // started yet (it is then the next one) or when no other event is upcoming.
            if (firstEvent.startDateRaw!! * 1000 >= System.currentTimeMillis() || secondEvent == null) secondEvent = firstEvent
        }

            //checks if event is null (1 right card)
            if (secondEvent == null) {
                // The no-event-today branch above fills secondEvent whenever it is null, so this
                // runs only after an event was shown today and nothing upcoming remains.
                cardViews?.get("right")?.visibility = View.GONE
            }  else {

                textViews?.get("rightTitle")?.text = "Next Event"

                val startDate1: Date = Date(secondEvent!!.startDateRaw!! * 1000)
                val endDate1: Date = Date(secondEvent!!.endDateRaw!! * 1000)


                //if start date of event is before current date/time
                if (startDate1.time < Calendar.getInstance().timeInMillis) {
                    //checks if there was an event that happened today
                    //if there was, hide the right card
                    if (hasEventToday) {
                        cardViews?.get("right")?.visibility = View.GONE
                    } else {
                        // A past start here comes from the closest event being moved over in the
                        // no-event-today branch. That happens with a past start only when nothing
                        // is upcoming, so the card reports this instead of the old event.
                        textViews?.get("rightDate")?.text = ""
                        textViews?.get("rightDescription")?.text = "No Upcoming Events"
                    }
                } else {
                    // Same open-ended rule as the left card: an end of 0 is never reported as
                    // wrong.
                    if (startDate1 > endDate1 && endDate1.time != 0L) {
                        textViews?.get("rightDate")?.text = "Error:"
                        textViews?.get("rightDescription")?.text = "Dates are wrong"
                    } else {
                        textViews?.get("rightDate")?.text = formatTheDateTime(secondEvent)
                        textViews?.get("rightDescription")?.text = secondEvent.title
                    }
                }
            }



            // Registered on every updateTheUI call; setOnClickListener replaces any earlier
            // listener, and the URL passed in becomes the calendar's feed.
            mainLayout?.setOnClickListener { //Create arguments for fragment
                val pageArgs: OCVArgs = OCVArgs(
                    SerialPair("title", "Calendar"),
                    SerialPair("toolbar", true),
                    SerialPair("feed", url)
                )
                //Create and open fragment
                val fragment = CalendarFragment.newInstance(pageArgs, mAct)
                // When the calendar fragment is popped, onViewInflated runs again, refetching and
                // redrawing the widget.
                FragmentCoordinator.getInstance()
                    .addOnFragmentPoppedListener({ onViewInflated() }, fragment)
                FragmentCoordinator.getInstance().newFragment(fragment)
            }

    }

    /**
     * Builds the date text in three cases. For the same day with distinct times it gives "start -
     * end", e.g. "9:00 AM - 11:00 AM" today. For an end of 0 or an end equal to the start it gives
     * the start alone. For an end on a later day it gives both with weekday and date. It returns
     * null when none of these match.
     */
    private fun formatTheDateTime(calendarEvent: OCVCalendarItem): String?{
        var dateTimeDisplayString:String? = null
        val startDate0: Date = Date(calendarEvent.startDateRaw!! * 1000)
        val endDate0: Date = Date(calendarEvent.endDateRaw!! * 1000)

        // The fixed-width yyyyMMdd strings order the same way lexically as chronologically, which
        // makes the > comparison below a day comparison.
        val sdf = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH)

        //Gets the dates/times of the event
        val startingCal = Calendar.getInstance()
        val endingCal = Calendar.getInstance()
        // Seconds scaled to milliseconds; getCorrectDateFormat decides per instant whether the day
        // is shown.
        startingCal.timeInMillis = calendarEvent.startDateRaw!! * 1000
        endingCal.timeInMillis = calendarEvent.endDateRaw!! * 1000


        if (sdf.format(endDate0) == sdf.format(startDate0) &&
            calendarEvent.startDateRaw != calendarEvent.endDateRaw
        ) {
            //checks if both dates are on the same day
            dateTimeDisplayString = getCorrectDateFormat(startingCal.time).format(startingCal.time) +
                    " - " + getCorrectDateFormat(endingCal.time).format(endingCal.time)
        }else if ( calendarEvent.endDateRaw != null &&
            (calendarEvent.endDateRaw == 0L ||
                    calendarEvent.startDateRaw == calendarEvent.endDateRaw) ) {
            //if end date is open ended or equal to the start date only show start time
            dateTimeDisplayString = getCorrectDateFormat(startingCal.time).format(startingCal.time)
        } else if (sdf.format(endDate0) > sdf.format(startDate0) &&
            sdf.format(endDate0) != sdf.format(
                startDate0
            )
        ){
            //if each event display is on a different day
            dateTimeDisplayString = getCorrectDateFormat(startingCal.time).format(startingCal.time) +
                    " - " + getCorrectDateFormat(endingCal.time).format(endingCal.time)
        }

        return dateTimeDisplayString
    }


    private fun getCorrectDateFormat(date: Date): SimpleDateFormat {
        val cal = Calendar.getInstance()
        val sdf = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH)
        val timeOnlyFormat = SimpleDateFormat("h:mm aa", Locale.ENGLISH)
        val dateAndTimeFormat = SimpleDateFormat("EEE, MMMM d 'at' h:mm aa", Locale.ENGLISH)
        // Today's dates show only the time, e.g. "3:05 PM"; any other day shows the weekday, month
        // and day before "at" and the time.
        return if (sdf.format(cal.time) == sdf.format(date)) timeOnlyFormat else dateAndTimeFormat
    }


    /*
    Parses through a list of calendar elements and finds the
    event that is closest to today's dates/time
     */
    private fun getEventClosestToToday(cItems: ArrayList<OCVCalendarItem>?): OCVCalendarItem? {
        // Starts with the first item and replaces the pick whenever it has no start or a later
        // item is strictly closer, so ties keep the earlier item. A null or empty list returns
        // null. An item without a start is kept only while no item with a start has been seen.
        var cEvent: OCVCalendarItem? = cItems?.firstOrNull()
        if (cItems != null) {
            for (item in cItems) {
                if(cEvent?.startDateRaw == null || (item.startDateRaw != null
                    && isEventDateCloser(item,cEvent))){
                    cEvent = item
                }

            }
        }
        return cEvent
    }


    //Checks if an event's date is closer to today's date/time
    private fun isEventDateCloser(cItem: OCVCalendarItem?, closestItem: OCVCalendarItem?): Boolean {
        val now = System.currentTimeMillis()
        // The absolute difference weighs past and future alike: an event 1h ago beats one 2h
        // ahead.
        val itemDiff: Long = Math.abs((cItem!!.startDateRaw!! * 1000) - now)
        val closestDiff: Long = Math.abs((closestItem!!.startDateRaw!! * 1000) - now)
        return itemDiff < closestDiff
    }

    private fun parseMe(feed: CalendarWidgetFeed) {
        // The reply arrives through ReturnDelegate, and every view update is posted to the UI
        // thread.
        APICoordinator.getInstance().GET(feed.url!!, object : ReturnDelegate<String> {
            override fun receive(results: String?) {
                mAct.runOnUiThread {
                    // A null body is treated as offline and falls back to the cache.
                    if(results != null) {
                        try {
                            val calendarEvents = getCalendarUrl(results)
                            // A null or empty parse leaves both the cards and the cache unchanged.
                            if (!calendarEvents.isNullOrEmpty()) {

                                updateTheUI(calendarEvents, feed.url!!)

                                //Cache Redundancy
                                transactionCoordinator.cache("calendar_widget",
                                    "parsed_items",
                                    calendarEvents)
                                transactionCoordinator.cache("calendar_widget", "feed", feed.url)


                            }
                        } catch (e: Exception) {
                            // Malformed JSON from getCalendarUrl ends here, and the widget keeps
                            // its previous content.
                            Log.d(TAG, "parseMe() - receive: $e")
                        }
                    }  else {
                        Log.e(TAG, "receive: no internet" )
                        var calendarEvents:List<OCVCalendarItem>? = transactionCoordinator.load<List<OCVCalendarItem>>("calendar_widget", "parsed_items")
                        var url:String? = transactionCoordinator.load<String>("calendar_widget", "feed")

                        // Both keys must exist; on a first run with no cache, nothing is drawn.
                        if(calendarEvents != null && url != null) {
                            updateTheUI(calendarEvents, url)
                        }

                    }

                }
            }

            override fun error(error: String) {
                // The error path only shows a toast; it does not read the cache.
                mAct.displayToast("There was an error getting the content. Check your internet connection and make sure your app is up-to-date.")
            }
        }, null, ArrayList(), "")
    }

    /**
     * Builds a Moshi adapter for List<OCVCalendarItem>. fromJson returns null for a JSON null and
     * throws on malformed input, which parseMe catches.
     */
    private fun getCalendarUrl(toConvert: String): List<OCVCalendarItem>? {
        val newFieldType: ParameterizedType = Types.newParameterizedType(
            MutableList::class.java,
            OCVCalendarItem::class.java
        )
        val adapter: JsonAdapter<List<OCVCalendarItem>> =
            Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(newFieldType)
        return adapter.fromJson(toConvert)
    }


    private fun initializer() {
        // All lookups use ids from calendar_widget_layout, the layout that setLayoutID assigns.
        mainLayout = findViewById(R.id.layout1)




        cardViews = mutableMapOf("left" to findViewById(R.id.cardViewLeft1),
                "right" to findViewById(R.id.cardViewRight1))

        cardViewLinearLayouts = mutableMapOf("left" to findViewById(R.id.leftCardCoverLL1),
                "right" to findViewById(R.id.rightCardCoverLL1))

        textViews = mutableMapOf("header" to findViewById(R.id.mainTitleTV1),
                "leftTitle" to findViewById(R.id.titleLTV1),
                "leftDate" to findViewById(R.id.dateLTV1),
                "leftDescription" to findViewById(R.id.descriptionLTV),

                "rightTitle" to findViewById(R.id.titleRTV1),
                "rightDate" to findViewById(R.id.dateRTV1),
                "rightDescription" to findViewById(R.id.descriptionRTV1))



        // The layout is made visible before any data arrives, so the cards show their layout
        // defaults until updateTheUI runs.
        mainLayout?.visibility = View.VISIBLE

    }

    override fun setLayoutID() {
        // Supplies the layout resource whose view ids initializer looks up.
        this.layoutID = R.layout.calendar_widget_layout
    }

    override fun onClick(v: View) {

    }

    companion object {
        /**
         * Creates instance of fragment
         * @param args fragment's subordinate arguments
         * @param activity activity fragment is called from
         * @return An instance of CalendarWidget
         */
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            // The arguments are wrapped in a Bundle under "args", and the coordinator activity is
            // bound to the fragment before it is returned.
            val fragment = CalendarWidget()
            fragment.setCoordinatorAct(activity)
            val pageArgs = Bundle()
            //Save all arguments passed in
            pageArgs.putSerializable("args", args)
            fragment.setArguments(pageArgs)
            return fragment
        }
    }
}
