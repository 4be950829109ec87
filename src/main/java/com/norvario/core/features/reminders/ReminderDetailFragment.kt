/*
 * onViewInflated reads the reminder from the arguments and copies its date into a Calendar. The
 * two pickers change fields of that one Calendar and redraw both labels after each change. Save
 * builds a new Reminder with copy rather than changing the parsed one, sets update and pops this
 * fragment, so a caller reads update and reminder after the pop. A missing or unparsable
 * "reminder" argument fails the cast or the parse, and the screen starts from a reminder dated
 * now.
 */
package com.norvario.core.features.reminders

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.norvario.core.R
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.error.OCVLog
import com.norvario.core.models.Reminder
import com.norvario.core.utility.OCVArgs
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Edits one reminder: its title, and its date and time through the platform pickers. The
 * reminder comes in as JSON under "reminder" (RFC 3339 dates, as [ReminderFragment] writes it).
 * Save puts the edited copy in [reminder], sets [update] and closes the screen; leaving any other
 * way keeps [update] false, so the caller keeps (or drops) what it had.
 */
class ReminderDetailFragment : OCVFragment() {

    /** True once the user saved; [reminder] then holds the edited reminder. */
    var update = false
    /**
     * Set in onViewInflated, from the JSON or as a fresh reminder; reading it before that throws,
     * as for any unset lateinit.
     */
    lateinit var reminder: Reminder

    /**
     * The Date adapter makes every Date field read and write as an RFC 3339 string;
     * KotlinJsonAdapterFactory lets Kotlin constructor defaults fill absent fields.
     */
    private val moshi: JsonAdapter<Reminder> = Moshi.Builder().add(KotlinJsonAdapterFactory())
        .add(Date::class.java, Rfc3339DateJsonAdapter()).build()
        .adapter(Reminder::class.java)

    /**
     * Display formats only; the Calendar keeps the exact value.
     */
    private val dateFormat = SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH)
    /**
     * hh is the 12-hour clock with a leading zero and aa the AM/PM marker, e.g. 14:05 shows as
     * 02:05 PM.
     */
    private val timeFormat = SimpleDateFormat("hh:mm aa", Locale.ENGLISH)

    // The date being edited; the pickers change it and Save stores it
    private val calendar: Calendar = Calendar.getInstance()

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, mAct: CoordinatorActivity): ReminderDetailFragment {
            val fragment = ReminderDetailFragment()
            fragment.coordinatorAct = mAct
            val fragArgs = Bundle()
            fragArgs.putSerializable("args", args)
            fragment.setArguments(fragArgs)
            return fragment
        }
    }

    override fun setLayoutID() {
        layoutID = R.layout.reminder_detail_frag
    }

    override fun onViewInflated() {
        try {
            // A null parse result leaves reminder unset, just as an exception does; both reach the
            // fallback below.
            moshi.fromJson(arguments["reminder"] as String)?.let { reminder = it }
        } catch (e: Exception) {
            OCVLog.e("OCV - Parse Error", e.message)
        }
        if (!this::reminder.isInitialized) reminder = Reminder(date = Date())
        // The Calendar starts from the reminder's date, and only the pickers change it after this
        // point.
        calendar.time = reminder.date

        val title = findViewById<EditText>(R.id.reminder_detail_title)
        val date = findViewById<TextView>(R.id.reminder_detail_date)
        val time = findViewById<TextView>(R.id.reminder_detail_time)
        val save = findViewById<Button>(R.id.reminder_detail_save)

        title.setText(reminder.title)
        showDate(date, time)

        date.setOnClickListener {
            // The picker's month is zero-based like Calendar's, so it passes through unchanged.
            // Setting the date keeps the hour and minute already chosen.
            DatePickerDialog(mAct, { _, year, month, dayOfMonth ->
                calendar.set(year, month, dayOfMonth)
                showDate(date, time)
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
        }
        time.setOnClickListener {
            // Seconds are zeroed so the stored time matches what the label shows. The picker runs
            // in 12-hour mode (false), like the label.
            TimePickerDialog(mAct, { _, hourOfDay, minute ->
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                calendar.set(Calendar.MINUTE, minute)
                calendar.set(Calendar.SECOND, 0)
                showDate(date, time)
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show()
        }

        mAct.updateBGToAppColor(save)
        save.setOnClickListener {
            // The title is trimmed; the date comes from the Calendar, not from the label text.
            reminder = reminder.copy(title = title.text.toString().trim(), date = calendar.time)
            update = true
            // update is set before the pop so anything reading it after the pop sees the save.
            FragmentCoordinator.getInstance().popBackStack(this)
        }
    }

    /**
     * Both labels are always redrawn from the Calendar, so a date change never leaves a stale time
     * and the reverse.
     */
    private fun showDate(date: TextView, time: TextView) {
        date.text = dateFormat.format(calendar.time)
        time.text = timeFormat.format(calendar.time)
    }

    override fun onClick(v: View?) {
    }
}
