/*
 * Builds a plain-text report of the wellness check history, shows it in a text view, and shares
 * the same text from a button. onViewInflated reads the "items" vector and hands it to
 * buildReport. It then reuses the shared two-button layout by relabelling the top button and
 * hiding the bottom one.
 */
package com.norvario.core.features.wellness_check

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.utility.OCVArgs
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Vector

/**
 * Shows the recorded wellness checks as one plain-text report and shares it. Args "title",
 * "data", "items" (the history, newest first, never empty) and "feed".
 */
class WellnessShareHistoryFragment : OCVFragment() {

    val historyText by lazy { findViewById<AppCompatTextView>(R.id.wellness_share_history_text) }
    val twoButtons by lazy { findViewById<LinearLayout>(R.id.wellness_check_buttons) }

    override fun setLayoutID() {
        layoutID = R.layout.wellness_share_history_frag
    }

    override fun onViewInflated() {
        // The cast is unchecked, so "items" has to hold a Vector of WellnessCheckItem.
        val items = arguments.get("items") as Vector<WellnessCheckFragment.WellnessCheckItem>
        // The report is built once, so the text shown and the text shared are identical.
        val report = buildReport(items)
        historyText.text = report

        // Only the top button of the shared two-button layout is used, as the share action.
        val topButton = twoButtons.findViewById<Button>(R.id.wellness_check_top_button)
        val bottomButton = twoButtons.findViewById<Button>(R.id.wellness_check_bottom_button)
        topButton.text = "Share History"
        bottomButton.visibility = View.GONE
        topButton.setOnClickListener {
            // Shares the report under the title "Wellness Check History" through the activity.
            mAct.share("Wellness Check History", report)
        }
    }

    /**
     * One block per check, in list order: date and time, the result, the answered questions with
     * their chosen choices, and the notes when there are any. Blocks are separated by a blank line.
     */
    private fun buildReport(items: Vector<WellnessCheckFragment.WellnessCheckItem>): String {
        // Dates use English month names and an AM/PM marker whatever the device locale: full month
        // name, day and year, then 12-hour time.
        val df = SimpleDateFormat("MMMM d, yyyy h:mm aaa", Locale.ENGLISH)
        // Blocks are joined with a blank line and none after the last, so a single item gives a
        // single block.
        return items.joinToString("\n\n") { item ->
            var block = "Wellness Check: " + df.format(item.date)
            // A true result maps to the provider advice, and false to "No Test Needed".
            block += "\nResult: " + if (item.result) "Contact your healthcare provider" else "No Test Needed"
            for (response in item.responses) {
                // Each response prints through its own toString. Responses whose text is empty add
                // no line.
                val text = response.toString()
                if (text.isNotEmpty()) block += "\n$text"
            }
            // A notes line is added only when notes exist.
            if (item.notes.isNotEmpty()) block += "\nNotes: " + item.notes
            block
        }
    }

    /**
     * The only click handler is the lambda set on the top button.
     */
    override fun onClick(v: View?) {

    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment = WellnessShareHistoryFragment()
            fragment.coordinatorAct = activity
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.setArguments(bundle)
            return fragment
        }
    }
}
