/*
 * Shows whether today's wellness check is done. It takes the feed from the "data" argument for the
 * next-steps text and the item vector from "items", and looks only at the first item. It either
 * shows that item's date and time, or switches the screen to its not-completed state through
 * noCheckup. The four views are found lazily, on first access.
 */
package com.norvario.core.features.wellness_check

import android.os.Bundle
import android.text.Html
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.models.WellnessCheckFeed
import com.norvario.core.utility.OCVArgs
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Vector

class WellnessCheckStatusFragment : OCVFragment() {

  val wellnessStatus by lazy { findViewById<AppCompatTextView>(R.id.wellness_status_date) }
  val statusSuccess by lazy { findViewById<AppCompatImageView>(R.id.wellness_status_success_image) }
  val nextSteps by lazy { findViewById<AppCompatTextView>(R.id.wellness_status_steps) }
  val statusTitle by lazy { findViewById<AppCompatTextView>(R.id.wellness_status_title) }


  override fun onViewInflated() {

    // Both casts are non-null, and content is forced with !!, so a missing "data" entry or a null
    // content throws here.
    val feed = arguments.get("data") as WellnessCheckFeed
    nextSteps.text = Html.fromHtml(feed.content!!.wellnessCheckStatus)
    val items = arguments.get("items") as Vector<WellnessCheckFragment.WellnessCheckItem>?

    if (items.isNullOrEmpty()) {
      noCheckup()
    } else {
      val item = items.get(0)
      // Formatting both dates as year, month and day digits compares calendar days in the default
      // time zone and ignores the time of day. An item from late yesterday gives a different
      // string from now and counts as no checkup.
      val sdf = SimpleDateFormat("yyyyMMdd")
      if (sdf.format(item.date) != sdf.format(Date())) {
        noCheckup()
      } else {
        if (item.result) {
          noCheckup()
        } else {
          // A second, longer pattern is used only for display: the month name, day and year on one
          // line, then the 12-hour time with AM/PM and the zone.
          val sdf = SimpleDateFormat("MMMM dd, yyyy\nhh:mm a z")
          wellnessStatus.text = sdf.format(item.date).toString()
        }
      }
    }
  }

  /**
   * Swaps the icon, hides the date line and sets the title. The next-steps text set earlier stays
   * visible.
   */
  fun noCheckup() {
    statusSuccess.setImageResource(R.drawable.ic_wellness_status_notcompleted)
    wellnessStatus.visibility = View.GONE
    statusTitle.text = "Wellness Check NOT\nCompleted"
  }

  override fun onClick(view: View?) {

  }

  override fun setLayoutID() {
    layoutID = R.layout.wellness_check_today_status
  }

  companion object {
    @JvmStatic
    fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
      val fragment = WellnessCheckStatusFragment()
      fragment.coordinatorAct = activity
      val bundle = Bundle()
      bundle.putSerializable("args", args)
      fragment.setArguments(bundle)
      return fragment
    }
  }
}
