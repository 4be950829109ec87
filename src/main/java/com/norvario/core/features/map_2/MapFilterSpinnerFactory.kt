/*
 * The setters return the factory so they can be chained, and each generate call reads the fields
 * as they are at that moment, so sources and the listener must be set before it. A source left
 * null gives an adapter with only the summary row. Each CheckEntry keeps closures over its model
 * object, so reading and ticking a row go through that object every time rather than through a
 * copy.
 */
package com.norvario.core.features.map_2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.TextView
import com.norvario.core.R
import com.norvario.core.models.MapFilter
import com.norvario.core.models.MapTag
import com.norvario.core.models.PinType

/**
 * Builds the multi-select spinners of the map's search & filter dialog. Each spinner lists its
 * values with a check box that writes straight into the feed's own objects (MapFilter, PinType
 * and MapTag isChecked), and its closed view sums up the checked values ("All" when none). The
 * listener runs after every check change.
 */
class MapFilterSpinnerFactory(private val context: Context) {

    private var layoutId: Int = R.layout.check_spinner_item
    private var filters: List<MapFilter>? = null
    private var types: Map<String, PinType>? = null
    private var tags: List<MapTag>? = null
    /**
     * Optional; when unset, check changes still update the models and the summary but notify no
     * one else.
     */
    private var listener: (() -> Unit)? = null

    fun setLayoutId(layoutId: Int): MapFilterSpinnerFactory {
        this.layoutId = layoutId
        return this
    }

    fun setFilters(filters: List<MapFilter>?): MapFilterSpinnerFactory {
        this.filters = filters
        return this
    }

    fun setTypes(types: Map<String, PinType>?): MapFilterSpinnerFactory {
        this.types = types
        return this
    }

    fun setTags(tags: List<MapTag>?): MapFilterSpinnerFactory {
        this.tags = tags
        return this
    }

    fun setListener(listener: () -> Unit): MapFilterSpinnerFactory {
        this.listener = listener
        return this
    }

    /**
     * Filters are listed in the order the feed gives them, labelled by their value.
     */
    fun generateFilter(): CheckSpinnerAdapter =
        CheckSpinnerAdapter(filters.orEmpty().map { filter ->
            CheckEntry(filter.value, { filter.isChecked }, { filter.isChecked = it })
        })

    /** Pin types are listed by title, in the sort order of PinType. */
    fun generateType(): CheckSpinnerAdapter =
        CheckSpinnerAdapter(types.orEmpty().values.sorted().map { type ->
            CheckEntry(type.title ?: "", { type.isChecked }, { type.isChecked = it })
        })

    fun generateTag(): CheckSpinnerAdapter =
        CheckSpinnerAdapter(tags.orEmpty().map { tag ->
            CheckEntry(tag.value, { tag.isChecked }, { tag.isChecked = it })
        })

    /** One value of a spinner: its label and access to the checked flag of the object behind it. */
    class CheckEntry(val label: String, val isChecked: () -> Boolean, val setChecked: (Boolean) -> Unit)

    /**
     * Position 0 is the summary row (the one the closed spinner shows); the values follow from
     * position 1.
     */
    inner class CheckSpinnerAdapter(private val entries: List<CheckEntry>) : BaseAdapter() {

        // One more than the entries, for the summary row: three tags give four rows, and an empty
        // source gives one.
        override fun getCount(): Int = entries.size + 1

        // Position 0 yields the summary text; any other position yields the CheckEntry one row up.
        override fun getItem(position: Int): Any? = if (position == 0) summary() else entries[position - 1]

        override fun getItemId(position: Int): Long = position.toLong()

        private fun summary(): String {
            // For example, with tags A, B and C where A and C are checked, the summary reads "A,
            // C".
            val checked = entries.filter { it.isChecked() }.map { it.label }
            return if (checked.isEmpty()) "All" else checked.joinToString(", ")
        }

        // A recycled row is reused as is, and the callers reset its check box and text on every
        // bind.
        private fun inflate(convertView: View?, parent: ViewGroup?): View =
            convertView ?: LayoutInflater.from(context).inflate(layoutId, parent, false)

        // The closed spinner always shows the summary, whichever row was last tapped.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = inflate(convertView, parent)
            view.findViewById<CheckBox>(R.id.spinner_checkbox).visibility = View.GONE
            view.findViewById<TextView>(R.id.spinner_text).text = summary()
            return view
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = inflate(convertView, parent)
            val checkBox = view.findViewById<CheckBox>(R.id.spinner_checkbox)
            val text = view.findViewById<TextView>(R.id.spinner_text)
            // The old listener is removed before isChecked is set. Otherwise, setting the state on
            // a recycled row would fire the listener of the entry it showed before and write into
            // the wrong object.
            checkBox.setOnCheckedChangeListener(null)
            if (position == 0) {
                checkBox.visibility = View.GONE
                text.text = summary()
                return view
            }
            val entry = entries[position - 1]
            checkBox.visibility = View.VISIBLE
            checkBox.isChecked = entry.isChecked()
            text.text = entry.label
            // The check box takes the tap itself, so the dropdown stays open for more choices.
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                entry.setChecked(isChecked)
                // Redrawing refreshes the summary in row 0 and in the closed spinner before the
                // listener learns of the change.
                notifyDataSetChanged()
                listener?.invoke()
            }
            return view
        }
    }
}
