/*
 * Writes added and removed rows into the checklistItems and customEntries vectors it received as
 * arguments, and caches the block as well. customBlock holds the header plus entries, and entries
 * is the copy without the header that the list shows. Every add or remove ends in saveBlock. It
 * refills customEntries, caches a copy of the block, rebuilds entries and refreshes the list and
 * the empty text.
 */
package com.norvario.core.features.checklist

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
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
import com.norvario.core.models.ParsedChecklistItem
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs
import java.util.Vector
import net.steamcrafted.materialiconlib.MaterialIconView

/**
 * Adds and removes the user's own entries of a [NewChecklistFragment]. They form the "Custom"
 * section: a header titled "Custom" followed by the entries, always at the end of the checklist.
 * Every change is cached as ("Checklist", "CustomChecklistEntries"), the block the checklist
 * appends after the feed's sections when it reloads on return from this screen.
 *
 * Arguments: "checklistItems" (the checklist's rows, with any custom block at the end) and
 * "customEntries" (the checklist's last cached custom block, kept in step here).
 */
class CustomChecklistEditFrag : OCVFragment() {

    private var checklistItems: Vector<ParsedChecklistItem>? = null
    private var customEntries: Vector<ParsedChecklistItem>? = null
    // The custom block: the "Custom" header and the entries after it
    private val customBlock = Vector<ParsedChecklistItem>()
    // The entries alone, as listed on screen
    private val entries = Vector<ParsedChecklistItem>()
    private lateinit var adapter: BaseAdapter<CustomEntryHolder, ParsedChecklistItem>
    private val transactionCoordinator = TransactionCoordinator.getInstance()

    override fun setLayoutID() {
        layoutID = R.layout.custom_checklist_edit_frag
    }

    override fun onViewInflated() {
        // A missing argument leaves the field null; every later use goes through ?., so then only
        // the cache is updated.
        checklistItems = arguments.get("checklistItems") as Vector<ParsedChecklistItem>?
        customEntries = arguments.get("customEntries") as Vector<ParsedChecklistItem>?

        // The custom block runs from the first row titled "Custom" to the end, as the checklist
        // caches it.
        customBlock.clear()
        var foundCustom = false
        // Everything from the first row titled "Custom" onward joins the block. For example, rows
        // [A, B, Custom, x, y] give the block [Custom, x, y]; with no such row the block stays
        // empty.
        checklistItems?.forEach { item ->
            if (item.title == CUSTOM_TITLE) foundCustom = true
            if (foundCustom) customBlock.add(item)
        }
        refreshEntries()

        val recyclerView = findViewById<RecyclerView>(R.id.custom_checklist_recycler)
        recyclerView.layoutManager = LinearLayoutManager(mAct)
        // The adapter lists entries, so the header never appears as a removable row.
        adapter = object : BaseAdapter<CustomEntryHolder, ParsedChecklistItem>(
            mAct,
            recyclerView,
            entries,
            R.layout.custom_checklist_entry_item
        ) {
            override fun instantiateViewHolder(parent: ViewGroup, viewType: Int): CustomEntryHolder {
                return CustomEntryHolder(getView(parent))
            }

            override fun onBind(holder: CustomEntryHolder?, item: ParsedChecklistItem?, position: Int) {
                // The adapter is assumed to pass a non-null holder and item; !! fails otherwise.
                holder!!.title!!.text = item!!.title
                holder.remove!!.setOnClickListener {
                    // A remove tap first asks for confirmation, and only a true answer removes the
                    // entry.
                    OCVDialog.createConfirmDeleteDialog(mAct, object : ReturnDelegate<Boolean> {
                        override fun receive(value: Boolean?) {
                            if (value == true) removeEntry(item)
                        }
                    })
                }
            }
        }

        val input = findViewById<EditText>(R.id.custom_checklist_input)
        val addButton = findViewById<Button>(R.id.custom_checklist_add)
        mAct.updateBGToAppColor(addButton)
        addButton.setOnClickListener {
            // Input is trimmed, so blank input shows an error and adds nothing. The field clears
            // only after a successful add.
            val text = input.text.toString().trim()
            if (text.isEmpty()) {
                input.error = "Please enter an item"
            } else {
                addEntry(text)
                input.setText("")
            }
        }
        // Shows the empty message at once when the block starts with no entries.
        updateEmptyText()
    }

    private fun addEntry(title: String) {
        // The first entry also starts the "Custom" section
        if (customBlock.isEmpty()) {
            val header = ParsedChecklistItem(CUSTOM_TITLE, true, false)
            customBlock.add(header)
            // Appended to the end of checklistItems, which keeps the custom section last. For
            // example, [A, B] plus a first entry x becomes [A, B, Custom, x].
            checklistItems?.add(header)
        }
        val entry = ParsedChecklistItem(title, false, false)
        customBlock.add(entry)
        // Later entries also go to the end, after the header and any earlier entries.
        checklistItems?.add(entry)
        saveBlock()
    }

    private fun removeEntry(entry: ParsedChecklistItem) {
        customBlock.remove(entry)
        checklistItems?.remove(entry)
        // A header without entries goes too
        if (customBlock.size == 1) {
            checklistItems?.remove(customBlock[0])
            customBlock.clear()
        }
        saveBlock()
    }

    private fun saveBlock() {
        customEntries?.clear()
        customEntries?.addAll(customBlock)
        // A fresh Vector is cached, so later edits of customBlock do not change the object handed
        // to the cache.
        transactionCoordinator.cache("Checklist", "CustomChecklistEntries", Vector(customBlock))
        refreshEntries()
        // The list is reloaded from entries, which refreshEntries has just rebuilt.
        adapter.setItems(entries)
        updateEmptyText()
    }

    private fun refreshEntries() {
        entries.clear()
        customBlock.forEach { if (!it.isHeader) entries.add(it) }
    }

    private fun updateEmptyText() {
        findViewById<TextView>(R.id.custom_checklist_empty).visibility =
            if (entries.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onClick(v: View?) {}

    class CustomEntryHolder(itemView: View) : BaseViewHolder(itemView) {
        var title: TextView? = null
        var remove: MaterialIconView? = null

        override fun bindViews() {
            title = findViewById(R.id.custom_checklist_entry_title)
            remove = findViewById(R.id.custom_checklist_entry_remove)
        }
    }

    companion object {
        /**
         * This one title marks both the header written on the first add and the start of the block
         * read back in onViewInflated.
         */
        private const val CUSTOM_TITLE = "Custom"

        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val frag = CustomChecklistEditFrag()
            frag.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            frag.setArguments(bundle)
            return frag
        }
    }
}
