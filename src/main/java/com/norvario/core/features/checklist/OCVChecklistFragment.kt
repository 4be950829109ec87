/*
 * Shows a checklist loaded from a feed, lets the user tick items, keeps the ticks across pauses
 * and shares them as text. When the view is inflated, build starts a background thread that parses
 * the feed. The parser hands the item list to a delegate, which stores it in items, binds the
 * RecyclerView and then copies back check states cached under the "checklist"/"checkitems" keys.
 * onPause writes items to that same cache entry, and the share menu item reads items to build its
 * message.
 */
package com.norvario.core.features.checklist

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Process
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.coordinators.NetworkCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.base.recycler.BaseViewHolder
import com.norvario.core.error.OCVLog
import com.norvario.core.models.ChecklistItem
import com.norvario.core.parsers.OCVChecklistParser
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs
import java.util.Vector
import net.steamcrafted.materialiconlib.MaterialMenuInflater

class OCVChecklistFragment : OCVFragment() {
    /**
     * Filled by the parser delegate in build, then read by the adapter, the share action and
     * onPause; check toggles change its elements in place.
     */
    lateinit var items: Vector<ChecklistItem>

    override fun setLayoutID() {
        this.layoutID = R.layout.checklist_frag
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setHasOptionsMenu(true)
    }

    override fun onViewInflated() {
        // The list is built on a fresh creation, and also after a restore when items has not
        // been assigned yet.
        if (savedInstanceState == null || !this::items.isInitialized) {
            this.mAct.startLoading()
            this.build()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        try {
            val textValue = TypedValue()
            // The theme's foregroundColor attribute resolves to a colour int in textValue.data,
            // which tints the menu icons.
            this.mAct.theme.resolveAttribute(R.attr.foregroundColor, textValue, true)
            val iconColor = textValue.data

            val menuInflater = MaterialMenuInflater.with(this.context).setDefaultColor(iconColor)

            menuInflater.inflate(R.menu.menu_basic_share, menu)

            val inst: OCVChecklistFragment = this

            menu.findItem(R.id.menu_share).setOnMenuItemClickListener {
                // Example: "Milk" checked and "Eggs" unchecked gives "Items:\nMilk [✔]\nEggs [ ]".
                var share: String = "Items:"

                for (item: ChecklistItem in inst.items) {
                    share += "\n" + item.title + if (item.isChecked) " [\u2714]" else " [ ]"
                }
                inst.mAct.share(share)

                // Returning false leaves the click unconsumed, so the menu's normal handling still
                // runs after sharing.
                false
            }
        } catch (e: Exception) {
            // Any failure here is only logged, so the menu may end up without the share item.
            Log.e("OCV - Layout Error", "Menu failed to inflate")
        }
    }

    /**
     * Loading runs off the main thread. The thread is also registered with NetworkCoordinator
     * after it starts.
     */
    fun build() {
        val inst: OCVChecklistFragment = this

        val loader: Thread = Thread {
            // Background priority keeps parsing from competing with the UI thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)

            val delegate: ReturnDelegate<Vector<ChecklistItem>> = object : ReturnDelegate<Vector<ChecklistItem>> {
                override fun receive(value: Vector<ChecklistItem>?) {
                    inst.items = value!!
                    inst.bind()

                    // Restore the checked state saved in onPause, matching items by title
                    try {
                        val cachedItems: Vector<ChecklistItem> = TransactionCoordinator.getInstance().load<Vector<ChecklistItem>>("checklist", "checkitems")!!
                        for (item: ChecklistItem in cachedItems) {
                            // For each cached entry, only the first current item with the same
                            // title takes its state, because of the break. Cached titles with no
                            // match are ignored, and unmatched current items keep the state the
                            // parser gave them.
                            for (check: ChecklistItem in inst.items) {
                                if (check.title == item.title) {
                                    check.isChecked = item.isChecked
                                    break
                                }
                            }
                        }
                    } catch(e: Exception) {
                        // Any exception here lands in this catch, including load returning null,
                        // and it leaves items as bound.
                        OCVLog.d("OCV - Caching Error", "No items cached, leaving all as unchecked")
                    }
                }

                override fun error(error: String) {
                    // A parse error pops this fragment off the back stack and shows the message as
                    // a toast.
                    FragmentCoordinator.getInstance().popBackStack()
                    inst.mAct.displayToast(error)
                }
            }
            // The parser receives the "feed" argument cast to String, and its result arrives
            // through the delegate above.
            OCVChecklistParser.parse(delegate, this.arguments.get("feed") as String)
        }
        loader.start()
        NetworkCoordinator.getInstance().addThread(loader)
    }

    fun bind() {
        val inst: OCVChecklistFragment = this

        val recycler: RecyclerView = this.findViewById(R.id.checklist_recyclerview)
        recycler.layoutManager = LinearLayoutManager(this.context)
        // A new adapter is made on every bind. It reads inst.items at bind time, so it always
        // shows the current list.
        recycler.adapter = object : RecyclerView.Adapter<ChecklistItemViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChecklistItemViewHolder {
                val view: View = LayoutInflater.from(inst.context).inflate(R.layout.checklist_detail_item, parent, false)
                return ChecklistItemViewHolder(view)
            }

            override fun onBindViewHolder(holder: ChecklistItemViewHolder, position: Int) {
                val item: ChecklistItem = inst.items[position]

                // Type 1 rows are checkable items. Every other type is drawn as a bold header in
                // the app colour with the checkbox hidden.
                if (item.type == 1) {
                    val font: Typeface = Typeface.defaultFromStyle(Typeface.NORMAL)

                    holder.title.text = item.title
                    holder.checkbox.visibility = View.VISIBLE
                    // The old listener is removed first, so that setting isChecked on a recycled
                    // holder does not write this item's state into the item it showed before.
                    holder.checkbox.setOnCheckedChangeListener(null)
                    holder.checkbox.isChecked = item.isChecked
                    // Toggles are written straight into items, so the share text and the onPause
                    // cache reflect them.
                    holder.checkbox.setOnCheckedChangeListener { buttonView, isChecked -> inst.items[position].isChecked = isChecked }
                    holder.title.setTextColor(Color.BLACK)
                    holder.title.typeface = font
                    holder.container.setCardBackgroundColor(Color.LTGRAY)
                } else {
                    val font: Typeface = Typeface.defaultFromStyle(Typeface.BOLD)

                    val textValue = TypedValue()
                    // The theme colour is resolved again on each header bind rather than cached.
                    inst.mAct.theme.resolveAttribute(R.attr.foregroundColor, textValue, true)
                    val textColor = textValue.data

                    holder.title.text = item.title
                    holder.title.typeface = font
                    holder.checkbox.visibility = View.GONE
                    holder.container.setCardBackgroundColor(inst.mAct.appColor)
                    holder.title.setTextColor(textColor)
                }
            }

            override fun getItemCount(): Int {
                return inst.items.size
            }
        }

        // This ends the loading state started in onViewInflated.
        this.mAct.stopLoading()
    }

    override fun onPause() {
        super.onPause()
        // The cache uses a fixed key pair, the same one build loads from, and states are matched
        // back by title only.
        TransactionCoordinator.getInstance().cache("checklist", "checkitems", this.items)
    }

    override fun onClick(v: View?) {

    }

    /**
     * The holder looks up its card, title and checkbox once, at construction, through bindViews.
     */
    inner class ChecklistItemViewHolder(itemView: View) : BaseViewHolder(itemView) {
        lateinit var container: CardView
        lateinit var title: TextView
        lateinit var checkbox: CheckBox

        init { bindViews() }

        override fun bindViews() {
            this.container = itemView.findViewById(R.id.container)
            this.title = itemView.findViewById(R.id.title)
            this.checkbox = itemView.findViewById(R.id.checkbox)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val frag: OCVChecklistFragment = OCVChecklistFragment()
            frag.coordinatorAct = activity

            val bundle: Bundle = Bundle()
            bundle.putSerializable("args", args)
            frag.setArguments(bundle)

            return frag
        }
    }
}
