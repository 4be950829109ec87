/*
 * Lets the user edit the notes of one wellness check item and stores them when the fragment stops.
 * onViewInflated copies the item's notes into the EditText. onStop calls cache, which reads the
 * saved item vector for this feed from an app-private file and puts the item back at its old
 * position with the field's text. It then hands the vector to TransactionCoordinator to be
 * written.
 */
package com.norvario.core.features.wellness_check

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.EditText
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.error.OCVLog
import com.norvario.core.utility.OCVArgs
import java.io.ObjectInputStream
import java.net.URLEncoder
import java.util.Vector

class WellnessDetailNotesFragment : OCVFragment() {

  val notes by lazy { findViewById<EditText>(R.id.wellness_detail_notes) }

  override fun onViewInflated() {
    val item = arguments.get("item") as WellnessCheckFragment.WellnessCheckItem
    notes.text = SpannableStringBuilder(item.notes)
    // Hides the keyboard once the field loses focus.
    notes.setOnFocusChangeListener { _, hasFocus ->
      if (!hasFocus) {
        mAct.hideKeyboard()
      }
    }
    // Here the field still holds the text just set, so later edits reach the item only through
    // cache.
    item.notes = notes.text.toString()
  }

  override fun onClick(v: View?) {

  }

  override fun onStop() {
    super.onStop()
    cache(arguments.get("item") as WellnessCheckFragment.WellnessCheckItem)
  }

  // Reads the cached items, puts this item back with its edited notes and writes them out again
  fun cache(item: WellnessCheckFragment.WellnessCheckItem) {
    val builderCoordinator = TransactionCoordinator.getInstance()
    val feed = arguments.get("feed") as String
    // The name joins the package name, the encoded "WellnessCheck" and the encoded feed with
    // underscores. For example, a feed "my feed" becomes "my+feed".
    val fileName = builderCoordinator.activity.packageName + "_" + URLEncoder.encode(
        "WellnessCheck",
        "UTF-8"
    ) + "_" + URLEncoder.encode(feed, "UTF-8")
    var cache: Vector<WellnessCheckFragment.WellnessCheckItem>? = null
    try {
      builderCoordinator.activity.openFileInput(fileName).use { fis ->
        val o = ObjectInputStream(fis).use { ois ->
          ois.readObject()
        }
        if (o is Vector<*>) {
          cache = o as Vector<WellnessCheckFragment.WellnessCheckItem>
        } else {
          throw ClassCastException("Expected ${Vector::class}, found ${o::class}")
        }
      }
    } catch (e: Exception) {
      OCVLog.d(
          "OCV - Caching Error",
          "Couldn't read cache for ${URLEncoder.encode("WellnessCheck")}_${URLEncoder.encode(
              feed
          )}"
      )
    }

    if (cache.isNullOrEmpty()) {
      cache = Vector()
    }

    // The item's index is taken before removal so it can be reinserted at the same place: an item
    // at index 2 returns to index 2. Matching uses equals. If the item is not found, the index is
    // -1 and the vector is written without it.
    val index = cache!!.indexOf(item)
    cache!!.remove(item)
    item.notes = notes.text.toString()
    if (index >= 0) {
      cache!!.add(index, item)
    }
    TransactionCoordinator.getInstance().cache("WellnessCheck", arguments.get("feed") as String, cache!!)
  }

  override fun setLayoutID() {
    layoutID = R.layout.wellness_detail_notes
  }

  companion object {
    @JvmStatic
    fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
      val fragment = WellnessDetailNotesFragment()
      fragment.coordinatorAct = activity
      val bundle = Bundle()
      bundle.putSerializable("args", args)
      fragment.setArguments(bundle)
      return fragment
    }
  }
}
