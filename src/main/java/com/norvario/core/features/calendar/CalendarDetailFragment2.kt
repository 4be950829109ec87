/*
 * Reads the event from its arguments once the layout is inflated, fills each view, and hides any
 * view whose text is empty. The views are looked up lazily, so they resolve only when first
 * touched in onViewInflated, after inflation. Day and time text come from the processed start and
 * end dates with US patterns and the device's time zone. Share text is rebuilt from what the views
 * show at tap time.
 */
package com.norvario.core.features.calendar

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.models.OCVCalendarItem
import com.norvario.core.utility.OCVArgs
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone

/**
 * One event of a [CalendarFragment]: its title, day(s), times (unless the "noTimes" subtype is
 * set), type, place and description, with buttons to add it to the device calendar, get
 * directions to its address and share it.
 *
 * Arguments: "item" (the OCVCalendarItem, its processed dates filled in), "subtypes", "title".
 */
class CalendarDetailFragment2 : OCVFragment() {

    /**
     * The lazy lookup runs on first access, which must come after the layout is inflated.
     */
    private val titleView: TextView by lazy { findViewById<TextView>(R.id.calendar_detail_title) }
    private val dateView: TextView by lazy { findViewById<TextView>(R.id.calendar_detail_date) }
    private val timeView: TextView by lazy { findViewById<TextView>(R.id.calendar_detail_time) }
    private val typeView: TextView by lazy { findViewById<TextView>(R.id.calendar_detail_type) }
    private val addressView: TextView by lazy { findViewById<TextView>(R.id.calendar_detail_address) }
    private val descriptionView: TextView by lazy { findViewById<TextView>(R.id.calendar_detail_description) }
    private val addButton: Button by lazy { findViewById<Button>(R.id.calendar_detail_add) }
    private val directionsButton: Button by lazy { findViewById<Button>(R.id.calendar_detail_directions) }
    private val shareButton: Button by lazy { findViewById<Button>(R.id.calendar_detail_share) }

    companion object {
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val f = CalendarDetailFragment2()
            f.setCoordinatorAct(activity)
            val b = Bundle()
            b.putSerializable("args", args)
            f.setArguments(b)
            return f
        }
    }

    override fun setLayoutID() {
        layoutID = R.layout.calendar_detail_frag
    }

    override fun onClick(v: View) {}

    override fun onViewInflated() {
        // The item argument is required: without it the cast fails.
        val event = arguments.get("item") as OCVCalendarItem
        val subtypes = arguments.get("subtypes") as ArrayList<String>?
        val noTimes = subtypes?.contains("noTimes") == true

        titleView.text = HtmlCompat.fromHtml(event.title ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)

        // Full weekday and month names, unpadded day and four-digit year, always in US English.
        val dayFormat = DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.US)
        val timeFormat = DateTimeFormatter.ofPattern("h:mm a", Locale.US)
        val start = event.startDateProcessed
        val end = event.endDateProcessed
        var days = start?.format(dayFormat) ?: ""
        // A second day is added only when the end falls on another calendar day. An event from
        // evening to the next morning shows both days; a same-day event shows one.
        if (end != null && start != null && end.toLocalDate() != start.toLocalDate()) {
            days += " - " + end.format(dayFormat)
        }
        dateView.text = days
        dateView.visibility = if (days.isEmpty()) View.GONE else View.VISIBLE

        // With a start but no end, only the start time shows, for example "9:00 AM" followed by
        // the zone name.
        if (noTimes || start == null) {
            timeView.visibility = View.GONE
        } else {
            var times = start.format(timeFormat)
            if (end != null) times += " - " + end.format(timeFormat)
            // getDisplayName(false, SHORT) gives the short standard-time name of the device's
            // zone, not the event's.
            timeView.text = times + " (" + TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT) + ")"
            timeView.visibility = View.VISIBLE
        }

        val type = event.type?.title
        typeView.text = type
        // The type is hidden when it is null or empty.
        typeView.visibility = if (type.isNullOrEmpty()) View.GONE else View.VISIBLE

        addressView.text = event.address
        addressView.visibility = if (event.address.isEmpty()) View.GONE else View.VISIBLE
        // The directions button appears and disappears with the address.
        directionsButton.visibility = addressView.visibility
        addressView.setOnClickListener { TransactionCoordinator.getInstance().getDirections(event.address) }
        directionsButton.setOnClickListener { TransactionCoordinator.getInstance().getDirections(event.address) }

        val description = event.description ?: ""
        descriptionView.text = HtmlCompat.fromHtml(description, HtmlCompat.FROM_HTML_MODE_LEGACY)
        // LinkMovementMethod makes links in the HTML description tappable.
        descriptionView.movementMethod = LinkMovementMethod.getInstance()
        descriptionView.visibility = if (description.isEmpty()) View.GONE else View.VISIBLE

        // With "noTimes" the device calendar gets the event without its start and end times
        addButton.setOnClickListener { TransactionCoordinator.getInstance().addCalendarEvent(event, noTimes) }

        shareButton.setOnClickListener {
            // Joins the non-empty pieces with newlines, taking text from the views so the HTML is
            // already flattened and the dates formatted. Times are included only when visible, so
            // a "noTimes" event shares none. An event with no address or description shares title,
            // days and times on three lines.
            val text = listOf(
                titleView.text.toString(), dateView.text.toString(),
                if (timeView.visibility == View.VISIBLE) timeView.text.toString() else "",
                event.address, descriptionView.text.toString()
            ).filter { it.isNotEmpty() }.joinToString("\n")
            // The title goes as the share subject as well as the first line of the body.
            mAct.share(titleView.text.toString(), text)
        }
    }
}
