/*
 * Downloads the checklist feed named by the "feed" argument, flattens its sections into one list
 * of header and item rows, restores saved check states and saved custom rows from the cache, then
 * builds a searchable list on the UI thread. Tapping an item row toggles its check and writes both
 * that title's state and the custom rows back to the cache. The options menu can clear every check
 * or export all rows as a CSV file through a share chooser. The "subtypes" strings decide whether
 * the add button shows and whether clearing is offered.
 */
package com.norvario.core.features.checklist

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.util.TypedValue
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText

import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.QuickTextWatcher
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.base.recycler.BaseAdapter
import com.norvario.core.base.recycler.BaseViewHolder
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.error.OCVLog
import com.norvario.core.models.CheckItem
import com.norvario.core.models.ChecklistFeed
import com.norvario.core.models.ParsedChecklistItem
import com.norvario.core.parsers.ChecklistController
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.OptionsMenuManager
import com.norvario.core.utility.SerialPair

import java.io.File
import java.io.FileWriter
import java.util.Locale
import java.util.Vector

import net.steamcrafted.materialiconlib.MaterialMenuInflater

class NewChecklistFragment : OCVFragment() {

    /**
     * The most recent feed passed to receive.
     */
    var data: ChecklistFeed? = null
    /**
     * Stays null until the first download succeeds, and most methods use !! on it, so they must
     * only run after receive has filled it.
     */
    var checklistItems: Vector<ParsedChecklistItem>? = null
    /**
     * Set when the add screen opens, so onResume refreshes the adapter once after returning.
     */
    var onResumeFlag = false
    /**
     * Filled in onViewInflated and also read by onCreateOptionsMenu, so that method depends on
     * onViewInflated having run first.
     */
    lateinit var subtypes: ArrayList<String>
    val recyclerView: RecyclerView by lazy { findViewById<RecyclerView>(R.id.checklist_recycler) }
    val search: EditText by lazy { findViewById<EditText>(R.id.search) }
    /**
     * Rebuilt on every getItemViewType call while the search box holds text.
     */
    var filteredSearchItems = Vector<ParsedChecklistItem>()
    /**
     * Holds the rows from the first "Custom" title to the end; it is rebuilt by
     * cacheCustomChecklists and passed to the edit screen.
     */
    val customEntries = Vector<ParsedChecklistItem>()
    private val transactionCoordinator = TransactionCoordinator.getInstance()
    lateinit var adapter: BaseAdapter<ChecklistHolder, ParsedChecklistItem>


    override fun onViewInflated() {
        // With no "subtypes" argument the list is empty, so the add button stays hidden and
        // clearing stays available.
        if (arguments.get("subtypes") != null) subtypes = arguments.get("subtypes") as ArrayList<String>
        else subtypes = ArrayList()

        mAct.startLoading()
        setHasOptionsMenu(true)
        ChecklistController(mAct).download(
            arguments.get("feed") as String,
            object : ReturnDelegate<ChecklistFeed> {
                override fun receive(value: ChecklistFeed?) {
                    if (value != null) {
                        data = value
                        // Feed rows are parsed and given their cached checks before the cached
                        // custom rows are appended, so checkCache only touches feed rows.
                        checklistItems = processItems(data!!.sections!!)
                        checkCache()

                        //Processing cached custom items, if any
                        val checklistCachedEntries = transactionCoordinator.load<Vector<ParsedChecklistItem>>("Checklist", "CustomChecklistEntries")
                        checklistCachedEntries?.let { checklistItems!!.addAll(it) }
                            // build touches views, so it is posted to the UI thread.
                            mAct.runOnUiThread { build() }
                    }
                    else {
                        // A null feed goes to error(), which logs and stops loading without
                        // building the list.
                        error("Checklist Feed Request Returned Null")
                    }
                }

                override fun error(error: String?) {
                    OCVLog.e("OCV - Key not found", error)
                    mAct.runOnUiThread { mAct.stopLoading() }
                }
            })
    }

    private fun build() {
        mAct.stopLoading()

        var addButton = findViewById<Button>(R.id.custom_add_button)
        addButton.visibility = View.GONE

        // Any one of these three subtype strings shows the button.
        if (subtypes.contains("mutatable") || subtypes.contains("add") || subtypes.contains("custom")) {
            addButton.visibility = View.VISIBLE
        }
        
        addButton.setOnClickListener {
            onResumeFlag = true
            val args = OCVArgs(
                SerialPair("customEntries", customEntries),
                SerialPair("checklistItems", checklistItems)
            )
            val fragment = CustomChecklistEditFrag.newInstance(args, mAct)
            // When the edit screen is popped, onViewInflated runs again, which downloads the feed
            // and rebuilds the adapter and list.
            FragmentCoordinator.getInstance().addOnFragmentPoppedListener(
                { onViewInflated() },
                fragment
            )
            FragmentCoordinator.getInstance().newFragment(fragment)
        }

        recyclerView.layoutManager = LinearLayoutManager(mAct)

        adapter = object : BaseAdapter<ChecklistHolder, ParsedChecklistItem>(
            mAct,
            recyclerView,
            checklistItems,
            -99904) {
            override fun instantiateViewHolder(parent: ViewGroup?, viewType: Int): ChecklistHolder? {
                // Type 0 is an item row and type 1 is a header row; any other type yields null.
                when (viewType) {
                    0 -> return ChecklistHolder(inflate(R.layout.checklist_detail_item, parent))
                    1 -> return ChecklistHolder(inflate(R.layout.checklist_title, parent))
                }
                return null
            }

            override fun inFilter(item: ParsedChecklistItem?, filter: String?): Boolean {
                if (filter == null || filter == "") {
                    return true
                }
                // Callers pass the filter already lowercased, so matching ignores case; for
                // example "Wat" becomes "wat" and matches "Water Bottle". Header rows are filtered
                // by the same test.
                return item!!.title.toLowerCase(Locale.ENGLISH).contains(filter)
            }

            override fun getItemViewType(position: Int): Int {
                // With search text present, position indexes the filtered order, so the filtered
                // list is rebuilt here with the same inFilter test before it is looked up.
                if (search.getText() != null && search.getText().toString() != "") {
                    filteredSearchItems.clear()
                    for (item in checklistItems!!) {
                        if (inFilter(item, search.getText().toString().toLowerCase(Locale.ENGLISH))) filteredSearchItems.add(item)
                    }
                    return if (filteredSearchItems[position].isHeader) 1 else 0
                }
                return if (checklistItems!![position].isHeader) 1 else 0
            }

            override fun onBind(holder: ChecklistHolder?, item: ParsedChecklistItem?, position: Int) {
                holder!!.title!!.setText(item!!.title)
                // Only item rows get a click handler and a checkbox state; header rows show just
                // the title.
                if (getItemViewType(position) == 0) {
                    holder.card!!.setOnClickListener {
                        holder.checkbox!!.setChecked(!holder.checkbox!!.isChecked)
                        // The model takes the checkbox's new state, then both the custom rows and
                        // this title's state are saved.
                        item.checked = holder.checkbox!!.isChecked
                        cacheCustomChecklists()
                        cacheChecklists(item)
                    }
                    // Holders are reused, so the checkbox is reset from the model on every bind.
                    holder.checkbox!!.setChecked(item.checked)
                }
            }
        }

        search.addTextChangedListener(object : QuickTextWatcher() {
            override fun onTextUpdated(s: String) {
                // The text is lowercased to match inFilter, and the list is hidden when nothing
                // matches.
                adapter.filter(s.toLowerCase(Locale.ENGLISH))
                if (adapter.getItemCount() == 0) {
                    recyclerView.visibility = View.GONE
                } else {
                    recyclerView.visibility = View.VISIBLE
                }
            }
        })
    }

    override fun onResume() {
        if (onResumeFlag) {
            adapter.notifyDataSetChanged()
            onResumeFlag = false
        }
        super.onResume()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        val color = TypedValue()
        // Resolves the theme's foreground color for the menu icons.
        mAct.theme.resolveAttribute(R.attr.foregroundColor, color, true)
        MaterialMenuInflater.with(context)
            .setDefaultColor(color.data)
            .inflate(
                R.menu.menu_new_checklist,
                menu
            )

        val menuItem = menu.findItem(R.id.delete_checks)
        OptionsMenuManager.createMenuOptionItem(menuItem) {
            OCVDialog.createConfirmClearAllChecksDialog(mAct, object : ReturnDelegate<Boolean> {
                override fun receive(value: Boolean?) {
                    if (value == true) {
                        // Every row, headers included, is saved as unchecked; checkCache skips
                        // headers when loading, so their entries have no effect.
                        checklistItems?.forEach { item ->
                            item.checked = false
                            cacheChecklists(item)
                        }
                        // The custom rows are cached again so their saved copies are unchecked
                        // too.
                        cacheCustomChecklists()
                        adapter.notifyDataSetChanged()
                    }
                }

                override fun error(error: String?) {}
            })
        }

        val menuItem2 = menu.findItem(R.id.checklist_menu_share)
        OptionsMenuManager.createMenuOptionItem(menuItem2) {
            // The file sits in the app's external documents folder and is overwritten on each
            // export.
            val csvFile = File(mAct.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!.absolutePath +
                "/Exported_Checklist.csv")
            val fileWriter = FileWriter(csvFile)
            // A column header line comes first, then one line per row from toStringCSV.
            fileWriter.append("Titles and Checklist Items, New Section, Checked\n")
            for (item in checklistItems!!) {
                fileWriter.append("${item.toStringCSV()}\n")
            }
            fileWriter.flush()
            fileWriter.close()

            val intent = Intent(Intent.ACTION_SEND)
            intent.setType("text/csv")
            intent.putExtra(
                Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(mAct, mAct.packageName + ".provider", csvFile)
            )
            intent.putExtra(Intent.EXTRA_SUBJECT, "Sharing File...")
            intent.putExtra(Intent.EXTRA_TEXT, "Sharing File...")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(intent, "Share File"))
        }

        // Any one of these three spellings hides the clear option.
        if (subtypes.contains("noReset") || subtypes.contains("noclear") || subtypes.contains("noClear"))
            menu.findItem(R.id.delete_checks).isVisible = false
    }

    /**
     * Each section becomes a title row built with second argument true, followed by one row per
     * item built with false, all with false as the third argument; for example, section "Tools"
     * with items ["Saw", "Drill"] gives three rows: Tools, Saw, Drill. A null list gives an empty
     * vector.
     */
    private fun processItems(rawItems: List<CheckItem>?): Vector<ParsedChecklistItem> {
        val parsedItems = Vector<ParsedChecklistItem>()

        rawItems?.forEach { item ->
            parsedItems.add(ParsedChecklistItem(item.title.toString(), true, false))
            item.items?.forEach { title -> parsedItems.add(ParsedChecklistItem(title, false, false)) }
        }

        return parsedItems
    }

    override fun setLayoutID() {
        layoutID = R.layout.new_checklist_frag
    }

    fun cacheChecklists(checklistItem: ParsedChecklistItem) {
        // Check states are keyed by title, so rows that share a title share one saved state.
        transactionCoordinator.cache("Checklist", checklistItem.title, checklistItem.checked)
    }

    /**
     * Collects every row from the first row titled exactly "Custom" to the end; for example, [A,
     * Custom, X, Y] gives [Custom, X, Y]. With no such row an empty list is cached, which replaces
     * any custom rows saved before.
     */
    fun cacheCustomChecklists() {
        customEntries.clear()
        var foundCustomChecks = false
        checklistItems!!.forEach { checkItem ->
            if (checkItem.title == "Custom")
                foundCustomChecks = true
            if (foundCustomChecks)
                customEntries.add(checkItem)
        }
        transactionCoordinator.cache("Checklist", "CustomChecklistEntries", customEntries)
    }

    fun checkCache() {
        // Applies saved booleans by title to item rows only; titles with nothing cached keep the
        // false set by processItems.
        for (item in checklistItems!!) {
            val cachedCheck = transactionCoordinator.load<Boolean>("Checklist", item.title)
            cachedCheck?.let {
                if (!item.isHeader) item.checked = it
            }
        }
    }

    override fun onClick(v: View?) {}

    /**
     * The view fields stay null until bindViews runs.
     */
    class ChecklistHolder(itemView: View) : BaseViewHolder(itemView) {
        var title: AppCompatTextView? = null
        var checkbox: CheckBox? = null
        var card: CardView? = null

        override fun bindViews() {
            title = findViewById(R.id.title)
            checkbox = findViewById(R.id.checkbox)
            card = findViewById(R.id.container)
        }

    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val frag = NewChecklistFragment()
            frag.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            frag.setArguments(bundle)
            return frag
        }
    }
}
