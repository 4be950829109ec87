/*
 * Fills a read-only detail screen from the "item" argument. The summary, secondary title and
 * secondary text are rendered as HTML, and the responses are joined into one plain text block. The
 * views are found lazily on first access.
 */
package com.norvario.core.features.wellness_check

import android.os.Bundle
import android.text.Html
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.utility.OCVArgs

class WellnessDetailInfoFragment : OCVFragment() {

  val summary by lazy { findViewById<AppCompatTextView>(R.id.wellness_detail_summary) }
  val secondaryTitle by lazy { findViewById<AppCompatTextView>(R.id.wellness_detail_secondary_title) }
  val secondary by lazy { findViewById<AppCompatTextView>(R.id.wellness_detail_secondary) }
  val response by lazy { findViewById<AppCompatTextView>(R.id.wellness_detail_response) }

  override fun onViewInflated() {
    // The cast is non-null, so a missing "item" entry throws before any view is filled.
    val item = arguments.get("item") as WellnessCheckFragment.WellnessCheckItem
    summary.text = Html.fromHtml(item.summary)
    secondaryTitle.text = Html.fromHtml(item.secondaryTitle)
    secondary.text = Html.fromHtml(item.secondary)
    // Each response is followed by two newlines, so responses A and B give "A\n\nB\n\n", with the
    // trailing blank lines included. An empty list leaves the field blank.
    var res = ""
    for (r in item.responses) {
      res += "$r\n\n"
    }
    response.text = res
  }

  override fun onClick(v: View?) {

  }

  override fun setLayoutID() {
    layoutID = R.layout.wellness_detail_info
  }

  companion object {
    @JvmStatic
    fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
      val fragment = WellnessDetailInfoFragment()
      fragment.coordinatorAct = activity
      val bundle = Bundle()
      bundle.putSerializable("args", args)
      fragment.setArguments(bundle)
      return fragment
    }
  }
}
