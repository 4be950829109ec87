/*
 * Shows an emergency checklist as a flat list of section headers and checkable rows, and saves
 * that list between visits. On inflation it reads the saved rows and section titles from app
 * files. Only when no rows are found does it rebuild them from the feed in the arguments plus
 * user-added items, and then save them. The button opens a section picker, and the chosen section
 * leads to an item dialog. The new item is added, the list is rebuilt with its checkmarks kept,
 * everything is saved and the screen is set up again.
 */
package com.norvario.core.features.emergency_info

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.base.recycler.BaseAdapter
import com.norvario.core.base.recycler.BaseViewHolder
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.error.OCVLog
import com.norvario.core.models.EmergencyInfoContent
import com.norvario.core.models.EmergencyInfoFeed
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs

import java.io.ObjectInputStream
import java.io.Serializable
import java.net.URLEncoder
import java.util.Vector

import kotlin.jvm.JvmStatic

import net.steamcrafted.materialiconlib.MaterialIconView

class EmergencyChecklistFragment : OCVFragment() {

    /**
     * Feed read from the "data" argument on each inflation; setItems walks its checklist sections,
     * so it must be set before setItems runs.
     */
    var data: EmergencyInfoFeed? = null

    val addChecklistItemButton: MaterialIconView by lazy {
        findViewById<MaterialIconView>(R.id.emergency_info_fab)
    }

    val linearLayoutManager = LinearLayoutManager(mAct)
    val recyclerView: RecyclerView by lazy { findViewById<RecyclerView>(R.id.emergency_checklist) }
    private var adapter: BaseAdapter<EmergencyChecklistHolder, EmergencyChecklistItem>? = null

    /**
     * Flat display list: for each section a header row followed by its item rows, in feed order.
     * The adapter shows this list, and it is saved as "checklistItems".
     */
    var items: Vector<EmergencyChecklistItem>? = Vector()
    /**
     * Items the user added, keyed by section title; they follow the feed items of the matching
     * section when the list is rebuilt. Holds the model type, not the nested display row class.
     */
    var customItems: HashMap<String, Vector<com.norvario.core.models.EmergencyChecklistItem>> = HashMap()
    /**
     * Section titles in feed order, offered in the section picker and saved as
     * "checklistSections".
     */
    var sections: Vector<String> = Vector()

    private val transactionCoordinator: TransactionCoordinator = TransactionCoordinator.getInstance()

    override fun setLayoutID() {
        layoutID = R.layout.emergency_checklist_frag
    }

    override fun onClick(v: View) {}

    override fun onViewInflated() {
        mAct.startLoading()
        data =  arguments.get("data") as EmergencyInfoFeed
        loadItems()
        // A saved non-empty list wins over the feed, so the feed is used only when the saved list
        // is missing, unreadable or empty.
        if( items.isNullOrEmpty() ) {
            loadCustomItems()
            setItems()
            cacheItems()
        }
        build()
    }

    private fun build() {
        var navBarColor = mAct.navBarColor
        // A light bar color would give the button little contrast, so black is used instead.
        if( mAct.isLightColor(navBarColor) ) navBarColor = Color.BLACK
        addChecklistItemButton.setColorFilter(navBarColor)

        // The picker returns a section title, which ChecklistReturnDelegate passes to
        // addCustomChecklistItem.
        addChecklistItemButton.setOnClickListener {
            val delegate = ChecklistReturnDelegate(this)
            OCVDialog.createInitialInfoChecklistDialog(mAct, sections, delegate)
        }

        // Set up recycler view
        buildRecyclerView()
    }

    private fun buildRecyclerView() {
        mAct.stopLoading()
        linearLayoutManager.isSmoothScrollbarEnabled = true

        recyclerView.layoutManager = linearLayoutManager

        // A new adapter is made on each call, from onViewInflated and from onResume, so it wraps
        // the items vector as it is at that moment.
        adapter = object: BaseAdapter<EmergencyChecklistHolder, EmergencyChecklistItem>(
                mAct,
                recyclerView,
                items,
                R.layout.emergency_checklist_first_item
        ) {
            // Maps the row's view type to a layout: 1, 2 and 3 give the first, middle and last
            // item layouts; 0 and any other value give the section header.
            override fun instantiateViewHolder(parent: ViewGroup, viewType: Int): EmergencyChecklistHolder {
                val view: View
                when (viewType) {
                    1 -> {
                        view = LayoutInflater.from(mAct).inflate(R.layout.emergency_checklist_first_item, parent, false)
                    }
                    2 -> {
                        view = LayoutInflater.from(mAct).inflate(R.layout.emergency_checklist_middle_item, parent, false)
                    }
                    3 -> {
                        view = LayoutInflater.from(mAct).inflate(R.layout.emergency_checklist_last_item, parent, false)
                    }
                    else -> {
                        view = LayoutInflater.from(mAct).inflate(R.layout.section_header, parent, false)
                    }
                }
                return EmergencyChecklistHolder(view)
            }

            // Each row carries its own view type, set when setItems builds the list.
            override fun getItemViewType(position: Int): Int {
                return items[position].viewType!!
            }

            override fun onBind(holder: EmergencyChecklistHolder?, item: EmergencyChecklistItem?, position: Int) {
                with(holder?.itemView!!) {
                    val params = layoutParams as RecyclerView.LayoutParams
                    // Space under a row is 60 dp under the last row of the whole list, 15 dp under
                    // the last row of a section (type 3) before the next header, and none
                    // otherwise.
                    val divider = when(position) {
                                    items.lastIndex -> mAct.getDP(60)
                                    else -> { if(item!!.viewType == 3) { mAct.getDP(15) } else { 0 }}
                    }
                    params.bottomMargin = divider
                    layoutParams = params
                }

                // Type 0 rows are headers and show only their section title; every other type
                // shows a name, an info button and a checkbox.
                if (item!!.viewType != 0) {
                    with(holder.supplyName!!) { text = item.title }
                    with(holder.descriptionInfoButton!!) { setOnClickListener { OCVDialog.createAlertDialog(mAct, item.title, item.description) } }
                    with(holder.checkbox!!) { isChecked = item.isCheckmarked }
                    with(holder.checkbox!!) {
                        // The new state comes from the row's flag, not from the view, and the
                        // whole list is saved on each tap so the state is there on the next load.
                        setOnClickListener {
                            holder.checkbox!!.isChecked = !item.isCheckmarked
                            item.isCheckmarked = !item.isCheckmarked
                            cacheItems()
                        }
                    }
                } else {
                    with(holder.headerChecklistType!!) { text = item.sectionTitle }
                }
            }

        }
    }

    /**
     * Saves rows and section titles in the "emergencyInfo" group; loadItems reads files named from
     * these same keys.
     */
    internal fun cacheItems() {
        transactionCoordinator.cache("emergencyInfo", "checklistItems", items)
        transactionCoordinator.cache("emergencyInfo", "checklistSections", sections)
    }

    private fun loadItems() {
        // The file name is the package name, then the URL-encoded group and key, joined by
        // underscores.
        var fileName = transactionCoordinator.activity.packageName + "_"
        fileName += URLEncoder.encode("emergencyInfo", "UTF-8") + "_" + URLEncoder.encode("checklistItems", "UTF-8")

        // Any failure, such as a missing file or a stored object of another type, is logged and
        // gives an empty vector, so items is not null after this.
        items = try {
            transactionCoordinator.activity.openFileInput(fileName).use { fis ->
                ObjectInputStream(fis).use {
                    it.readObject () as Vector<EmergencyChecklistItem>
                }
            }
        } catch (e: Exception) {
            OCVLog.d("OCV - Caching Error", "Couldn't read cache for " + URLEncoder.encode("emergencyInfo") + "_" + URLEncoder.encode("checklistItems"))
            null
        } ?: Vector()

        fileName = transactionCoordinator.activity.packageName + "_"
        fileName += URLEncoder.encode("emergencyInfo", "UTF-8") + "_" + URLEncoder.encode("checklistSections", "UTF-8")

        sections = try {
            transactionCoordinator.activity.openFileInput(fileName).use { fis ->
                ObjectInputStream(fis).use {
                    it.readObject () as Vector<String>
                }
            }
        } catch (e: Exception) {
            OCVLog.d("OCV - Caching Error", "Couldn't read cache for " + URLEncoder.encode("emergencyInfo") + "_" + URLEncoder.encode("checklistSections"))
            null
        } ?: Vector()
    }

    /**
     * Saved under "customItems" so loadCustomItems finds the user's additions on later rebuilds.
     */
    private fun cacheCustomItems() {
        transactionCoordinator.cache("emergencyInfo", "customItems", customItems)
    }

    /**
     * Uses the same naming and fallback as loadItems: an unreadable file gives an empty map.
     */
    private fun loadCustomItems() {
        var fileName = transactionCoordinator.activity.packageName + "_"
        fileName += URLEncoder.encode("emergencyInfo", "UTF-8") + "_" + URLEncoder.encode("customItems", "UTF-8")

        customItems = try {
            transactionCoordinator.activity.openFileInput(fileName).use { fis ->
                ObjectInputStream(fis).use {
                    it.readObject () as HashMap<String, Vector<com.norvario.core.models.EmergencyChecklistItem>>
                }
            }
        } catch (e: Exception) {
            OCVLog.d("OCV - Caching Error", "Couldn't read cache for " + URLEncoder.encode("emergencyInfo") + "_" + URLEncoder.encode("customItems"))
            null
        } ?: HashMap()

    }

    /**
     * Reloads the saved rows and user items on each resume and makes a new adapter; it does not
     * rebuild from the feed.
     */
    override fun onResume() {
        super.onResume()
        loadItems()
        loadCustomItems()
        buildRecyclerView()
    }

    // View types: 0 = section header, 1 = first item, 2 = middle item, 3 = last item
    private fun setItems() {
        // Both lists are cleared in place and refilled, so the same vector objects are kept.
        if( !items.isNullOrEmpty() ) items?.clear()
        if( !sections.isEmpty() ) sections.clear()

        // Throws if the feed or its checklist is null.
        for (section in data!!.checklist!!) {
            sections.add(section.sectionTitle)

            val mergedItems = mergeFeedAndCustomItems(section)

            var topItemFound = false
            var sectionItemFound = false
            // The header row comes first; item is reused so that after the loop it refers to the
            // last row added for the section.
            var item = EmergencyChecklistItem(section.sectionTitle, 0)

            items!!.add(item)

            for( feedItem in mergedItems) {

                // Every row after the first is a middle row (type 2).
                if( sectionItemFound ) {
                    item = EmergencyChecklistItem(section.sectionTitle, 2)
                }

                // Only the first row of a section becomes type 1; the flags then make all later
                // rows type 2.
                if( !topItemFound ) {
                    item = EmergencyChecklistItem(section.sectionTitle, 1)
                    topItemFound = true
                    sectionItemFound = true
                }

                item.title = feedItem.title
                item.description = feedItem.description
                items!!.add(item)
            }
            // Turns the section's last row into type 3. Example: three items give types 0, 1, 2,
            // 3, while a single item gives 0, 3, so it uses the last-item layout.
            item.viewType = 3
        }
    }

    /**
     * Feed items come first, then the user's items for the section with the same title, so custom
     * entries sit at the end of their section. Throws if the section has no items list.
     */
    private fun mergeFeedAndCustomItems(section: EmergencyInfoContent): ArrayList<com.norvario.core.models.EmergencyChecklistItem> {
        val mergedList: ArrayList<com.norvario.core.models.EmergencyChecklistItem> = ArrayList()

        val feedItems = section.items!!
        mergedList.addAll(feedItems)
        if(customItems[section.sectionTitle] != null) {
            customItems[section.sectionTitle]?.let { mergedList.addAll(it) }
        }
        return mergedList
    }

    /**
     * Creates the section's entry before the dialog opens so the result can be appended; the empty
     * entry stays even if no item comes back.
     */
    internal fun addCustomChecklistItem(sectionTitle: String) {
        if( customItems[sectionTitle] == null ) {
            customItems[sectionTitle] = Vector()
        }
        OCVDialog.createInfoChecklistItemDialog(mAct, object: ReturnDelegate<com.norvario.core.models.EmergencyChecklistItem> {
            override fun receive(value: com.norvario.core.models.EmergencyChecklistItem) {
                customItems[sectionTitle]?.add(value)
                // setItems rebuilds from the feed; the checkmarks of the current list are put back
                val checked = items!!.filter { it.isCheckmarked }.map { it.sectionTitle to it.title }
                setItems()
                items!!.forEach { it.isCheckmarked = (it.sectionTitle to it.title) in checked }
                cacheItems()
                cacheCustomItems()
                // Runs after both saves; onViewInflated reloads from the saved files, uses a
                // non-empty list as it is, and sets up the button and adapter again.
                onViewInflated()
            }
            override fun error(error: String) {}
        })
    }

    /**
     * One display row, stored in the saved list: a header (type 0) uses only sectionTitle, while
     * item rows also carry a title, a description and the checkmark.
     */
    class EmergencyChecklistItem(sectionTitle: String?, viewType: Int?): Serializable {

        var title: String? = null
        var description: String? = null
        var isCheckmarked: Boolean = false
        var sectionTitle: String?
        var viewType: Int?

        init {
            this.sectionTitle = sectionTitle
            this.viewType = viewType
        }
    }

    /**
     * Holds the views of any row layout; onBind uses headerChecklistType only on headers and the
     * other three only on item rows.
     */
    class EmergencyChecklistHolder(itemView: View) : BaseViewHolder(itemView) {

        var descriptionInfoButton: ImageView? = null
        var supplyName: AppCompatTextView? = null
        var headerChecklistType: AppCompatTextView? = null
        var checkbox: CheckBox? = null

        override fun bindViews() {
            descriptionInfoButton = findViewById(R.id.checklist_description)
            supplyName = findViewById(R.id.checklist_item_name)
            headerChecklistType = findViewById(R.id.header_title_tv)
            checkbox = findViewById(R.id.checklist_checkbox)
        }
    }

    companion object {
        /**
         * Creates the fragment bound to the coordinator activity, with the given args stored under
         * "args".
         */
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val frag = EmergencyChecklistFragment()
            frag.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            frag.setArguments(bundle)
            return frag
        }
    }

    /**
     * Passes the section picked in the first dialog to the fragment, which then opens the item
     * dialog for that section.
     */
    private class ChecklistReturnDelegate(private val fragment: EmergencyChecklistFragment): ReturnDelegate<String> {
        override fun receive(value: String) {
            fragment.addCustomChecklistItem(value)
        }
        override fun error(error: String) {}
    }
}
