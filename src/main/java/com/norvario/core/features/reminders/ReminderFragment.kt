/*
 * Shows a list of reminder cards that the user builds locally from a downloaded template. Once the
 * view is inflated, the fragment fetches one Reminder from a feed, keeps it as reminderModel and
 * binds an empty Vector to a RecyclerView adapter. Each card shows a title, a formatted date and a
 * colour bar that shifts from red toward green as the reminder moves further from now. Adding and
 * editing both hand a reminder as JSON to ReminderDetailFragment and apply its result in a pop
 * listener, so the list only changes when that screen closes.
 */
package com.norvario.core.features.reminders

import android.animation.ArgbEvaluator
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.recycler.BaseAdapter
import com.norvario.core.base.recycler.BaseViewHolder
import com.norvario.core.databinding.ReminderCardBinding
import com.norvario.core.databinding.ReminderFragBinding
import com.norvario.core.error.OCVLog
import com.norvario.core.models.Reminder
import com.norvario.core.parsers.ReminderController
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Vector
import kotlin.math.abs
import kotlin.math.min

class ReminderFragment : OCVFragment() {

    /**
     * Assigned in receive just before bind runs, so the add button, which is only wired inside
     * bind, finds it already set.
     */
    lateinit var reminderModel: Reminder
    /**
     * Turns reminders into JSON with RFC 3339 dates, so they can be handed to the detail screen as
     * a string argument.
     */
    val moshi: JsonAdapter<Reminder> = Moshi.Builder().add(KotlinJsonAdapterFactory())
        .add(Date::class.java, Rfc3339DateJsonAdapter()).build()
        .adapter(Reminder::class.java)

    companion object {
        // Stores the args under the "args" key of the arguments bundle and sets the coordinator
        // activity before the fragment is shown.
        @JvmStatic
        fun newInstance(args: OCVArgs, mAct: CoordinatorActivity): BaseFragment {
            val newFragment = ReminderFragment()
            newFragment.coordinatorAct = mAct
            val fragArgs = Bundle()
            fragArgs.putSerializable("args", args)
            newFragment.setArguments(fragArgs)
            return newFragment
        }
    }

    override fun onViewInflated() {
        download()
    }

    /**
     * Fetches the reminder named by the "feed" argument. A null result is ignored and errors are
     * only logged, and in both cases the list is never bound.
     */
    fun download() {
        ReminderController(mAct).download(
            arguments?.get("feed") as String,
            object : ReturnDelegate<Reminder> {
                override fun receive(value: Reminder?) {
                    value?.let {
                        reminderModel = value
                        // The list starts empty, and the downloaded reminder serves only as the
                        // template for new entries.
                        bind(Vector<Reminder>())
                    }
                }

                override fun error(error: String) {
                    OCVLog.e("OCV - Parse Error", error)
                }
            }
        )
    }

    fun bind(items: Vector<Reminder>) {
        val binding = ReminderFragBinding.bind(view)
        // The adapter attaches itself to the RecyclerView it is given
        object : BaseAdapter<BaseViewHolder, Reminder>(mAct, binding.reminders, items, R.layout.reminder_card) {
            // The English locale keeps the AM/PM marker the same whatever the device language is.
            val date = SimpleDateFormat(" MM/dd/yyyy @ hh:mm aa", Locale.ENGLISH)
            override fun onBind(holder: BaseViewHolder?, item: Reminder?, position: Int) {
                if (holder != null && item != null) {
                    val cardBinding = ReminderCardBinding.bind(holder.itemView)
                    cardBinding.reminderTitle.text = item.title
                    cardBinding.reminderStartDate.text = date.format(item.date)
                    cardBinding.reminderClose.setOnClickListener {
                        remove(item)
                    }
                    // 604800000 ms is seven days, so the ratio is the distance from now measured
                    // in weeks and capped at 1. A reminder 3.5 days away in either direction gives
                    // 0.5, and anything a week or more away gives 1.
                    val ratio = min(1f, abs(System.currentTimeMillis() - item.date.time)/604800000f)
                    // Ratio 0 (due now) gives pure red and ratio 1 gives pure green, with the
                    // channels blended in between.
                    val color = interpolate(Color.RED, Color.GREEN, ratio)
                    cardBinding.indicator.background = ColorDrawable(color)
                    cardBinding.indicatorH.background = ColorDrawable(color)
                    cardBinding.reminderEdit.setOnClickListener {
                        // The item object itself is not passed to the detail screen, so the edited
                        // result is read back from frag.reminder.
                        val frag = ReminderDetailFragment.newInstance(OCVArgs(
                            SerialPair("title", "Edit Appointment"),
                            SerialPair("reminder", moshi.toJson(item))), mAct)
                        FragmentCoordinator.getInstance().newFragment(frag)
                        // Runs when the detail screen is popped. If update is not set, the card
                        // stays as it was.
                        FragmentCoordinator.getInstance().addOnFragmentPoppedListener({
                            if (frag.update) {
                                // The slot is looked up by identity when the screen pops, because
                                // the card may have moved after items above it were removed.
                                val index = items.indexOfFirst { it === item }
                                if (index >= 0) {
                                    items[index] = frag.reminder
                                    notifyItemChanged(index)
                                }
                            }
                        }, frag)
                    }
                }
            }

            override fun instantiateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
                return BaseViewHolder(getView(parent))
            }

            // Blends colour a toward colour b: ratio 0 returns a and ratio 1 returns b.
            fun interpolate(a: Int, b: Int, ratio: Float): Int {
                return ArgbEvaluator().evaluate(ratio, a, b) as Int
            }
        }

        // Tints the add button to the app colour.
        mAct.updateBGToAppColor(binding.reminderAdd)
        binding.reminderAdd.setOnClickListener {
            // Copies the template so that each new entry is a separate object, which remove can
            // later match.
            val newReminder = reminderModel.copy()
            (binding.reminders.adapter as BaseAdapter<BaseViewHolder, Reminder>).add(
                newReminder)
            val frag = ReminderDetailFragment.newInstance(OCVArgs(
                SerialPair("title", "Edit Reminder"),
                SerialPair("reminder", moshi.toJson(newReminder))), mAct)
            FragmentCoordinator.getInstance().newFragment(frag)
            // Keeps the new card only if the detail screen reports an update. Otherwise the
            // placeholder that was just added is removed again.
            FragmentCoordinator.getInstance().addOnFragmentPoppedListener({
                if (frag.update) {
                    // The new reminder is taken to be the last entry of items, which is where it
                    // was added.
                    items[items.size-1] = frag.reminder
                    (binding.reminders.adapter as BaseAdapter<BaseViewHolder, Reminder>)
                        .notifyItemChanged(items.size-1)
                } else {
                    (binding.reminders.adapter as BaseAdapter<BaseViewHolder, Reminder>)
                        .remove(newReminder)
                }
            }, frag)
        }
    }

    /**
     * Tells the base fragment which layout to inflate.
     */
    override fun setLayoutID() {
        layoutID = R.layout.reminder_frag
    }

    override fun onClick(v: View?) {

    }
}
