/*
 * Renders one form section as a title above a RecyclerView of input rows, and writes each entry
 * the user makes into the caller's values map, keyed by field ID. A secondary constructor stores
 * the section, the map and optionally an autofill pair or a cachedFill list, then calls build(),
 * which reads the views that inflate() looks up. FieldAdapter picks a layout from each field's
 * type, and onBind fills in autofill or cached text. It then attaches listeners that store the
 * entry as a string and clear the red stroke. validateRequiredFields() sets that stroke when a
 * required field has no value in the map.
 */
package com.norvario.core.features.form

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.CompoundButtonCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.norvario.core.R
import com.norvario.core.base.BaseView
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.coordinators.LocationCoordinator
import com.norvario.core.base.recycler.BaseAdapter
import com.norvario.core.base.recycler.BaseViewHolder
import com.norvario.core.models.CheckBoxItem
import com.norvario.core.models.Field
import com.norvario.core.models.Section
import com.norvario.core.transactions.LocationUpdateDelegate
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Vector

class SectionController: BaseView
{
    // Supplies both the title and the field list to build(). It is lateinit, so it must be
    // assigned before build() runs.
    lateinit var section : Section
    // Copied from section.fields in build(). validateRequiredFields indexes it with the same
    // positions the adapter uses, so index i always names row i.
    private lateinit var fields: Vector<Field>
    // Owned by the caller and kept as the same reference, so the caller sees every write.
    // Listeners store strings: typed text, "Yes"/"No", a chosen element, "empty", newline-joined
    // choices or "lat, lon". The GPS clear removes the key.
    lateinit var values: MutableMap<String, Any>

    // Holds a (fieldID, text) pair. Types 0 and 1 apply it only to the field whose ID equals
    // first. For types 2, 3 and 7, any non-null autofill fills the row with the current time.
    private var autofill : Pair<String, String>? = null
    // Looked up by row position, not by ID. Entry i is used only when its first equals the ID of
    // the field bound at row i. For example, entry 2 of ("f3", "x") fills row 2 only if that row's
    // fieldID is "f3".
    private var cachedFill : Vector<Pair<String, String>>? = null

    private lateinit var fieldList: RecyclerView
    private lateinit var title: TextView

    // Calls only super, so section, values and fields stay uninitialised. Reading them before they
    // are assigned throws UninitializedPropertyAccessException, and nothing here calls build().
    constructor(context:Context):super(context)
    // section and values must be set before build(), because build() reads section at once and the
    // row listeners write into values.
    constructor(context:Context, section:Section, values:MutableMap<String, Any>):this(context)
    {
        this.section = section
        this.values = values
        build()
    }

    // autofill is set before build(), so the first binds already see it. cachedFill stays null
    // with this constructor.
    constructor(context:Context, section:Section, values:MutableMap<String, Any>, autofill:Pair<String, String>):this(context)
    {
        this.section = section
        this.values = values
        this.autofill = autofill
        build()
    }

    // Only this constructor sets cachedFill, so autofill and cachedFill are never both set by the
    // constructors shown.
    constructor(context:Context, section:Section, values:MutableMap<String, Any>, cachedFill: Vector<Pair<String, String>>):this(context)
    {
        this.section = section
        this.values = values
        this.cachedFill = cachedFill
        build()
    }

    // Inflates section_view into this view and keeps the list and title views that build() and
    // validateRequiredFields() use later.
    override fun inflate()
    {
        BaseView.inflate(mAct, R.layout.section_view, this)

        fieldList = findViewById(R.id.section_items)
        title = findViewById(R.id.section_title)
    }

    // Each call makes a new FieldAdapter over the current section's fields. The instance is not
    // kept in a field here. The layout id passed to the adapter is not read by
    // instantiateViewHolder, which chooses layouts from the view type.
    fun build()
    {
        fields = section.fields
        title.text = section.title
        // A LinearLayoutManager with its default orientation stacks the rows vertically, one field
        // per row.
        fieldList.layoutManager = LinearLayoutManager(mAct)
        FieldAdapter(mAct, fieldList, fields, -1)
    }

    // Returns true only when every required field has a non-null value that is not an empty String
    // by mAct.isNullOrEmpty. The loop does not stop at the first miss. Every missing row is marked
    // and scrolled to in turn, so with misses at rows 1 and 4, both get the stroke if they are
    // laid out and the result is false.
    fun validateRequiredFields(): Boolean
    {
        var pass = true

        for (i in 0 until fields.size)
        {
            // Any optional value other than 1, including 0, makes the field required.
            if (fields[i].optional != 1)
            {
                // Only presence is checked. Stored texts such as "No" from the checkbox or "empty"
                // from a dropdown count as filled.
                if (values[fields[i].fieldID] == null || values[fields[i].fieldID] is String && mAct.isNullOrEmpty(values[fields[i].fieldID] as String))
                {
                    // findViewHolderForAdapterPosition returns null for rows not currently laid
                    // out, and such rows get no red stroke. The red stroke
                    // is cleared by each input's change listener.
                    fieldList.findViewHolderForAdapterPosition(i)?.itemView?.background = mAct.resources.getDrawable(R.drawable.rounded_white_red_stroke)
                    // A scroll is requested for each missing row in loop order, so the last
                    // missing row is the final scroll target.
                    fieldList.smoothScrollToPosition(i)
                    pass = false
                }
            }
        }

        return pass
    }

    // An inner class, so its binds reach the outer instance's values, autofill, cachedFill and
    // mAct.
    inner class FieldAdapter(context: Context, recyclerView: RecyclerView, items: Vector<Field>, layoutId: Int) : BaseAdapter<FieldViewHolder, Field>(context, recyclerView, items, layoutId)
    {
        /**
         * Types 2, 3 and 7 share the textview layout, and types 4, 5 and 11 share the dropdown
         * layout. The type is passed to the holder so bindViews looks up only that layout's
         * widgets. Any type outside 0–11 returns null.
         */
        override fun instantiateViewHolder(parent: ViewGroup, viewType: Int): FieldViewHolder?
        {
            return when (viewType)
            {
                0 -> FieldViewHolder(LayoutInflater.from(mAct).inflate(R.layout.section_item_textfield, parent, false), viewType)
                1 -> FieldViewHolder(LayoutInflater.from(mAct).inflate(R.layout.section_item_textarea, parent, false), viewType)
                2 -> FieldViewHolder(LayoutInflater.from(mAct).inflate(R.layout.section_item_textview, parent, false), viewType)
                3 -> FieldViewHolder(LayoutInflater.from(mAct).inflate(R.layout.section_item_textview, parent, false), viewType)
                4 -> FieldViewHolder(LayoutInflater.from(mAct).inflate(R.layout.section_item_dropdown, parent, false), viewType)
                5 -> FieldViewHolder(LayoutInflater.from(mAct).inflate(R.layout.section_item_dropdown, parent, false), viewType)
                6 -> FieldViewHolder(LayoutInflater.from(mAct).inflate(R.layout.section_item_radio, parent, false), viewType)
                7 -> FieldViewHolder(LayoutInflater.from(mAct).inflate(R.layout.section_item_textview, parent, false), viewType)
                8 -> FieldViewHolder(LayoutInflater.from(mAct).inflate(R.layout.section_item_checkbox, parent, false), viewType)
                9 -> FieldViewHolder(LayoutInflater.from(mAct).inflate(R.layout.section_item_gps, parent, false), viewType)
                10 -> FieldViewHolder(LayoutInflater.from(mAct).inflate(R.layout.section_item_slider, parent, false), viewType)
                11 -> FieldViewHolder(LayoutInflater.from(mAct).inflate(R.layout.section_item_dropdown, parent, false), viewType)
                else -> null
            }
        }

        /**
         * Uses the field's own type. When items is null or position is past its end, it falls back
         * to 0, the text-field layout.
         */
        override fun getItemViewType(position: Int): Int
        {
            return if (items != null && items.size > position) items[position]!!.type else 0
        }

        /**
         * Sets the label and count, attaches the text watcher for text rows, then branches on the
         * holder's type to prefill and attach a listener. Prefill order differs by type. Type 0
         * applies cachedFill and then autofill, so autofill wins. Type 1 applies them in the
         * reverse order, so cachedFill wins.
         */
        override fun onBind(holder: FieldViewHolder, item: Field, position: Int)
        {
            holder.label!!.text = item.title
            // count is the index into cachedFill for every branch below, so it must be set before
            // the type switch.
            count = position

            // The previous watcher is removed and a new one added on every bind. The setText calls below
            // fire it too, writing the same value into values again.
            if (holder.textArea != null)
            {
                (holder.textArea!!.tag as? TextWatcher)?.let { holder.textArea!!.removeTextChangedListener(it) }
                // Writes the whole current text, not the change, on every keystroke, and drops the
                // red stroke once the user types.
                val watcher = object : TextWatcher
                {
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int)
                    {
                        values!!.put(item.fieldID, s.toString())
                        if (holder.itemView.background != null)
                        {
                            holder.itemView.background = null
                        }
                    }

                    override fun afterTextChanged(s: Editable) {}

                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                }
                holder.textArea!!.addTextChangedListener(watcher)
                // The next bind of this holder reads the watcher back from the tag to detach it,
                // so a recycled row never writes into another field's key.
                holder.textArea!!.tag = watcher
            }

            // Read only by the autofill paths of types 2, 3 and 7, which store the moment of
            // binding.
            val calendar = Calendar.getInstance()
            // The dropdown selection position. It stays 0 unless a cached value matches, so the
            // first entry is selected by default.
            var index = 0

            when (holder.viewType)
            {
                // cachedFill is applied first and autofill second, so a matching autofill replaces
                // the cached text in both the map and the field.
                0 -> {
                    if(cachedFill!= null && count < cachedFill!!.size) {
                        if(cachedFill!![count].first == item.fieldID) {
                            values!![item.fieldID] = cachedFill!![count].second
                            holder.textArea!!.setText(cachedFill!![count].second)
                        }
                    }
                    if (autofill != null && autofill!!.first == item.fieldID)
                    {
                        values!![item.fieldID] = autofill!!.second
                        holder.textArea!!.setText(autofill!!.second)
                    }
                    // Subtypes not listed leave the EditText's existing input type unchanged.
                    when (item.subtype)
                    {
                        // Text input
                        0 -> holder.textArea!!.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE
                        // Email input
                        1 -> holder.textArea!!.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                        // Number input
                        2 -> holder.textArea!!.inputType = InputType.TYPE_CLASS_NUMBER
                        // Phone input
                        3 -> holder.textArea!!.inputType = InputType.TYPE_CLASS_PHONE
                        // Date input
                        4 -> holder.textArea!!.inputType = InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_DATE
                        // Time input
                        5 -> holder.textArea!!.inputType = InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_TIME
                        // Date and time input
                        6 -> holder.textArea!!.inputType = InputType.TYPE_CLASS_DATETIME
                        // Number input
                        7 -> holder.textArea!!.inputType = InputType.TYPE_CLASS_NUMBER
                    }
                }
                1 -> {
                    // A length of 0 leaves the layout's own width. Any other value is given to
                    // setMinEms.
                    if (item.length != 0)
                    {
                        holder.textArea!!.setMinEms(item.length)
                    }
                    if(autofill != null && autofill!!.first == item.fieldID) {
                        values!![item.fieldID] = autofill!!.second
                        holder.textArea!!.setText(autofill!!.second)
                    }
                    if(cachedFill!= null && count < cachedFill!!.size) {
                        if(cachedFill!![count].first == item.fieldID) {
                            values!![item.fieldID] = cachedFill!![count].second
                            holder.textArea!!.setText(cachedFill!![count].second)
                        }
                    }
                }
                // Time row. With autofill, the current time is formatted with "h:mm aa" in the
                // default locale, so 14:05 shows as "2:05 PM" and is stored the same way.
                2 -> {
                    if (autofill != null)
                    {
                        val sdf = SimpleDateFormat("h:mm aa")
                        values!![item.fieldID] = sdf.format(calendar.time)
                        holder.time!!.text = sdf.format(calendar.time)
                    } else {
                        if(cachedFill!=null && count < cachedFill!!.size) {
                            if(cachedFill!![count].first == item.fieldID) {
                                values!![item.fieldID] = cachedFill!![count].second
                                holder.time!!.text = cachedFill!![count].second
                            } else {
                                holder.time!!.text = "Click here to select a time"
                            }
                        } else {
                            holder.time!!.text = "Click here to select a time"
                        }
                    }
                    holder.time!!.gravity = 14
                    // The tag lookup skips opening a second picker while one tagged "time" is
                    // still found.
                    holder.time!!.setOnClickListener { v ->
                        if (FragmentCoordinator.getInstance().manager.findFragmentByTag("time") == null)
                        {
                            // Converts the 24-hour value to the same shape that "h:mm aa" gives.
                            // Hour 0 becomes 12 AM, 12 becomes 12 PM and 13 becomes 1 PM, and
                            // minutes below 10 get a leading zero, so 13:07 becomes "1:07 PM".
                            val tpd = TimePickerDialog.newInstance({ view, hourOfDay, minute, second ->
                                var hour = hourOfDay
                                val amPm : String
                                if(hour >= 12) {
                                    hour -= 12
                                    amPm = " PM"
                                } else {
                                    amPm = " AM"
                                }
                                if(hour==0) {
                                    hour = 12
                                }
                                if (holder.itemView.background != null)
                                {
                                    holder.itemView.background = null
                                }
                                // The stored text is also what the row displays, read back from
                                // values on the next line.
                                values!!.put(item.fieldID, "$hour:${if (minute < 10) "0" else ""}$minute$amPm")
                                holder.time!!.text = values!![item.fieldID] as String?
                            }, false)
                            tpd.setStyle(R.style.OCVDefaultDialog, 0)
                            tpd.show(mAct.supportFragmentManager, "time")
                        }
                    }
                }
                // Date row. Autofill stores today's date using the pattern "MMMM dd, yyyy", while
                // the picker stores month/day/year numbers, so this field's text can have either
                // shape.
                3 -> {
                    if (autofill != null)
                    {
                        val sdf = SimpleDateFormat("MMMM dd, yyyy")
                        values!![item.fieldID] = sdf.format(calendar.time)
                        holder.time!!.text = sdf.format(calendar.time)
                    } else {
                        if(cachedFill!=null && count < cachedFill!!.size) {
                            if(cachedFill!![count].first == item.fieldID) {
                                values!![item.fieldID] = cachedFill!![count].second
                                holder.time!!.text = cachedFill!![count].second
                            } else {
                                holder.time!!.text = "Click here to select a time"
                            }
                        } else {
                            holder.time!!.text = "Click here to select a time"
                        }
                    }
                    holder.time!!.gravity = 14
                    holder.time!!.setOnClickListener { v ->
                        if (FragmentCoordinator.getInstance().manager.findFragmentByTag("date") == null)
                        {
                            val dpd = DatePickerDialog.newInstance({ view, year, monthOfYear, dayOfMonth ->
                                if (holder.itemView.background != null)
                                {
                                    holder.itemView.background = null
                                }
                                // The picker's month is zero-based, hence the +1. Month 0 with day
                                // 5 is stored as "1/5/" followed by the year, with no zero
                                // padding.
                                values!!.put(item.fieldID, "${monthOfYear + 1}/$dayOfMonth/$year")
                                holder.time!!.text = values!![item.fieldID] as String?
                            })
                            dpd.setStyle(R.style.OCVDefaultDialog, 0)
                            dpd.show(mAct.supportFragmentManager, "date")
                        }
                    }
                }
                // Date-and-time row. A tap opens a date picker, and choosing a date opens a time
                // picker. No tag lookup guards these dialogs.
                7 -> {
                    if (autofill != null)
                    {
                        val sdf = SimpleDateFormat("MMMM dd, yyyy h:mm aa")
                        values!![item.fieldID] = sdf.format(calendar.time)
                        holder.time!!.text = sdf.format(calendar.time)
                    } else {
                        if(cachedFill!=null && count < cachedFill!!.size) {
                            if(cachedFill!![count].first == item.fieldID) {
                                values!![item.fieldID] = cachedFill!![count].second
                                holder.time!!.text = cachedFill!![count].second
                            } else {
                                holder.time!!.text = "Click here to select a time"
                            }
                        } else {
                            holder.time!!.text = "Click here to select a time"
                        }
                    }
                    holder.time!!.gravity = 14
                    holder.time!!.setOnClickListener { v ->
                        val dpd = DatePickerDialog.newInstance({ view, year, monthOfYear, dayOfMonth ->
                            val selected = "${monthOfYear + 1}/$dayOfMonth/$year"
                            val tpd2 = TimePickerDialog.newInstance({ view1, hourOfDay, minute, second ->
                                var hour = hourOfDay
                                val amPm : String
                                if(hour >= 12) {
                                    hour -= 12
                                    amPm = " PM"
                                } else {
                                    amPm = " AM"
                                }
                                if(hour==0) {
                                    hour = 12
                                }

                                // Stores the combined text, for example month 0, day 5 and 13:07
                                // become "1/5/<year> 1:07 PM".
                                values!!.put(item.fieldID, "$selected $hour:${if (minute < 10) "0" else ""}$minute$amPm")
                                holder.time!!.text = values!![item.fieldID] as String?
                                if (holder.itemView.background != null)
                                {
                                    holder.itemView.background = null
                                }
                            }, false)
                            // The tags "time2" and "date2" differ from the tags the single time
                            // and date rows look up.
                            tpd2.show(mAct.supportFragmentManager, "time2")
                            tpd2.setStyle(R.style.OCVDefaultDialog, 0)

                        })
                        dpd.show(mAct.supportFragmentManager, "date2")
                        dpd.setStyle(R.style.OCVDefaultDialog, 0)
                    }
                }
                // With multi == 1, the spinner shows a checkbox per element and stores all checked
                // titles. Otherwise it is a single-choice dropdown that behaves like types 5 and
                // 11.
                4 -> {
                    if (item.multi == 1)
                    {
                        // Index 0 is a header whose checkbox is hidden, so element k sits at list
                        // position k + 1.
                        val items = ArrayList<CheckBoxItem>()
                        items.add(CheckBoxItem("Select all items that apply"))

                        for (s in item.elements)
                        {
                            items.add(CheckBoxItem(s))
                        }

                        // A cached value is a newline-joined list. Every title in it is
                        // pre-checked, for example "A\nC" checks A and C. index moves off the
                        // header only when the whole cached text equals one title.
                        if(cachedFill != null && count < cachedFill!!.size) {
                            if(cachedFill!![count].first == item.fieldID) {
                                values!![item.fieldID] = cachedFill!![count].second
                                for(itm in items) { if(itm.title == cachedFill!![count].second) { index = items.indexOf(itm)} }
                                for(itm in items) { if(cachedFill!![count].second.split("\n").contains(itm.title)) itm.isChecked = true }
                            }
                        }

                        // getView and getDropDownView both inflate a fresh row on each call and
                        // ignore convertView. Because of that, each row gets its checked state and
                        // listener set up from scratch.
                        val adapter = object : ArrayAdapter<CheckBoxItem>(mAct, R.layout.check_spinner_item, items)
                        {
                            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View
                            {
                                return getCustomView(position, parent)
                            }

                            private fun getCustomView(position: Int, parent: ViewGroup): View
                            {
                                val inflater = LayoutInflater.from(mAct)
                                val view = inflater.inflate(R.layout.check_spinner_item, parent, false)
                                val tv = view.findViewById<CheckBox>(R.id.spinner_checkbox)
                                if (tv != null)
                                {
                                    if (position == 0) tv.visibility = View.GONE
                                    tv.isChecked = items[position].isChecked
                                    // Each toggle rebuilds the whole answer from every item in
                                    // list order. Checking C and then A still stores "A\nC".
                                    tv.setOnCheckedChangeListener { checkBox, b ->
                                        items[position].isChecked = b
                                        val sb = StringBuilder()
                                        for (checkItem in items)
                                        {
                                            if (checkItem.isChecked) sb.append(checkItem.title).append("\n")
                                        }
                                        // Drops the trailing newline left after the last title.
                                        // When nothing is checked, the empty builder text is
                                        // stored.
                                        if (!mAct.isNullOrEmpty(sb.toString()))
                                        {
                                            values!!.put(item.fieldID, sb.deleteCharAt(sb.length - 1).toString())
                                        }
                                        else
                                        {
                                            values!!.put(item.fieldID, sb.toString())
                                        }
                                        if (holder.itemView.background != null)
                                        {
                                            holder.itemView.background = null
                                        }
                                    }
                                }
                                val tv2 = view.findViewById<TextView>(R.id.spinner_text)
                                if (tv2 != null)
                                {
                                    tv2.text = items[position].title
                                }
                                return view
                            }

                            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View
                            {
                                return getCustomView(position, parent)
                            }
                        }
                        // In multi mode, selecting in the spinner only clears the stroke. The
                        // checkbox listener above is what writes values.
                        holder.dropDown!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener
                        {
                            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long)
                            {
                                if (holder.itemView.background != null)
                                {
                                    holder.itemView.background = null
                                }
                            }

                            override fun onNothingSelected(parent: AdapterView<*>?) {}
                        }
                        holder.dropDown!!.adapter = adapter
                        holder.dropDown!!.setSelection(index)
                    }
                    else
                    {
                        // A selection writes the chosen element's text. onNothingSelected writes
                        // the literal "empty".
                        val els = item.elements
                        holder.dropDown!!.adapter = ArrayAdapter(mAct, R.layout.spinner_item, els)
                        if(cachedFill != null && count < cachedFill!!.size) {
                            if(cachedFill!![count].first == item.fieldID) {
                                values!![item.fieldID] = cachedFill!![count].second
                                // This loop shadows item. indexOf returns the first match, so
                                // duplicate elements select the earlier one, and no match keeps
                                // index 0.
                                for(item in els) { if(item == cachedFill!![count].second) { index = els.indexOf(item)} }
                                holder.dropDown!!.setSelection(index)
                            }
                        }
                        holder.dropDown!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener
                        {
                            override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long)
                            {
                                values!!.put(item.fieldID, els[position])
                            }

                            override fun onNothingSelected(parent: AdapterView<*>?)
                            {
                                values!!.put(item.fieldID, "empty")
                            }
                        }
                    }
                }
                // A plain single-choice dropdown. The cached text selects the first equal element,
                // or element 0 if none is equal.
                5, 11 -> {
                    val els = item.elements
                    holder.dropDown!!.adapter = ArrayAdapter(mAct, R.layout.spinner_item, els)
                    if(cachedFill != null && count < cachedFill!!.size) {
                        if(cachedFill!![count].first == item.fieldID) {
                            values!![item.fieldID] = cachedFill!![count].second
                            for(item in els) { if(item == cachedFill!![count].second) { index = els.indexOf(item)} }
                            holder.dropDown!!.setSelection(index)
                        }
                    }
                    holder.dropDown!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener
                    {
                        override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long)
                        {
                            values!!.put(item.fieldID, els[position])
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?)
                        {
                            values!!.put(item.fieldID, "empty")
                        }
                    }
                }
                6 -> {
                    val els = item.elements
                    // The listener is detached first, so emptying the group and pre-checking a
                    // cached button below write nothing into values.
                    holder.radio!!.setOnCheckedChangeListener(null)
                    holder.radio!!.removeAllViews()
                    for (s in els)
                    {
                        val button = AppCompatRadioButton(mAct)
                        button.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mAct.getDP(48)))
                        button.setTextColor(mAct.resources.getColor(R.color.almostblack))
                        // Both the checked and unchecked states get the same dark gray tint.
                        val colorStateList = ColorStateList(
                            arrayOf(intArrayOf(-android.R.attr.state_checked), intArrayOf(android.R.attr.state_checked)),
                            intArrayOf(Color.DKGRAY, Color.DKGRAY))
                        CompoundButtonCompat.setButtonTintList(button, colorStateList)
                        button.text = s

                        // The group is emptied and buttons are added again on every bind. They get no explicit
                        // IDs and rely on the ones assigned when they are added, which the check
                        // listener uses to find the chosen text.
                        holder.radio!!.addView(button)

                        // Here the cached choice only checks the matching button. values is
                        // written by the listener attached after the loop, when the choice
                        // changes.
                        if(cachedFill!=null && count < cachedFill!!.size) {
                            if(cachedFill!![count].first == item.fieldID) {
                                if(s == cachedFill!![count].second) {
                                    button.isChecked = true
                                }
                            }
                        }
                    }
                    // Looks up the checked button by its ID and stores the button's text, not its
                    // position.
                    holder.radio!!.setOnCheckedChangeListener { group, checkedId ->
                        val rb = (holder.radio!!.findViewById<View>(checkedId) as AppCompatRadioButton)
                        values!!.put(item.fieldID, rb.text.toString())
                        if (holder.itemView.background != null)
                        {
                            holder.itemView.background = null
                        }
                    }
                }
                8 -> {
                    // The listener is removed before setting isChecked, so restoring the state
                    // from values does not write "Yes" or "No" back.
                    holder.checkBox!!.setOnCheckedChangeListener(null)
                    holder.checkBox!!.isChecked = values[item.fieldID] == "Yes"
                    // A matching cache entry whose text is not a single space checks the box and
                    // copies that text into values unchanged.
                    if(cachedFill != null && count < cachedFill!!.size && cachedFill!![count].first == item.fieldID && cachedFill!![count].second != " ") {
                        values!![item.fieldID] = cachedFill!![count].second
                        holder.checkBox!!.isChecked = true
                    }
                    holder.checkBox!!.setOnCheckedChangeListener { compoundButton, b ->
                        values!!.put(item.fieldID, if(b) "Yes" else "No")
                        if (holder.itemView.background != null)
                        {
                            holder.itemView.background = null
                        }
                    }
                }
                9 -> {
                    // A single button toggles between fetching and clearing. A blank text field
                    // starts a fetch, and any text clears it.
                    holder.gpsPull!!.setOnClickListener { v ->
                        val pulled = holder.gps!!.text.toString().trim { it <= ' ' }
                        if (pulled.isEmpty())
                        {
                            // Disabling the button while waiting stops a second tap from
                            // registering another delegate.
                            holder.gpsPull!!.isEnabled = false
                            holder.gps!!.text = "Please wait..."
                            LocationCoordinator.getInstance().addLocationDelegate(object: LocationUpdateDelegate {
                                override fun onLocationChanged(lat: Double, lon: Double) {
                                    // The delegate removes itself on the first fix, so each tap
                                    // takes exactly one location.
                                    LocationCoordinator.getInstance().removeDelegate(this)
                                    // runOnUiThread moves the view updates onto the main thread,
                                    // whichever thread delivers the fix.
                                    mAct.runOnUiThread {
                                        holder.gps!!.text = "$lat, $lon"
                                        holder.gpsPull!!.isEnabled = true
                                        holder.gpsPull!!.text = "CLEAR"
                                        // Stores the same "lat, lon" text that is shown, for
                                        // example "12.5, -3.25".
                                        values!!.put(item.fieldID, holder.gps!!.text.toString())
                                        if (holder.itemView.background != null)
                                        {
                                            holder.itemView.background = null
                                        }
                                    } }
                                override fun onLocationNotFound() { }
                            })
                        }
                        else
                        {
                            holder.gps!!.text = ""
                            holder.gpsPull!!.text = "GPS"
                            // Removing the key makes a required GPS field fail
                            // validateRequiredFields again.
                            values!!.remove(item.fieldID)
                        }
                    }
                }
                10 -> {
                    holder.max!!.text = item.max.toString()
                    holder.min!!.text = item.min.toString()
                    // Non-integer sliders work in tenths. With min 1 and max 5, the bar runs from
                    // 10 to 50, while the min and max labels still show 1 and 5.
                    holder.slider!!.max = if (item.intOnly == 0) item.max * 10 else item.max
                    holder.slider!!.min = if (item.intOnly == 0) item.min * 10 else item.min

                    if(cachedFill != null && count < cachedFill!!.size) {
                        if(cachedFill!![count].first == item.fieldID) {
                            values!![item.fieldID] = cachedFill!![count].second
                            val sliderText = cachedFill!![count].second.trim()
                            // The cached string is converted to progress in bar units; for
                            // non-integer sliders "3.7" becomes 37 tenths.
                            if(!mAct.isNullOrEmpty(sliderText)) holder.slider!!.progress = if (item.intOnly == 0) Math.round(sliderText.toDouble() * 10).toInt() else sliderText.toInt()
                        }
                    }

                    // Writes values on every progress change, in the same scaled form that the
                    // cache restore reads back.
                    holder.slider!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener
                    {
                        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean)
                        {
                            // Progress 37 is shown as "3.7". "#.#" drops a zero fraction, so 40 is
                            // shown as "4".
                            holder.sliderValue!!.text = if (item.intOnly == 0) DecimalFormat("#.#").format(progress / 10.0) else progress.toString()
                            values!!.put(item.fieldID, if (item.intOnly == 0) DecimalFormat("#.#").format(progress / 10.0) else progress.toString())
                        }

                        override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                        override fun onStopTrackingTouch(seekBar: SeekBar?) {}
                    })
                }
            }
            // The next onBind sets count to its own position first, so this increment never
            // reaches another row's lookups.
            count++
        }

        /**
         * Set to the bound position at the start of each onBind, so cached lookups follow the row
         * being bound.
         */
        var count : Int = 0
    }

    // Keeps the view type so bindViews looks up only the widgets that type's layout has. All other
    // widget fields stay null, which is why onBind reaches them with !! only inside the matching
    // type branch.
    class FieldViewHolder(itemView: View, var viewType: Int) : BaseViewHolder(itemView)
    {
        var label: TextView? = null
        var textArea: EditText? = null
        var time: TextView? = null
        var gps: TextView? = null
        var gpsPull: TextView? = null
        var dropDown: Spinner? = null
        var checkBox: CheckBox? = null
        var radio: RadioGroup? = null
        var slider: SeekBar? = null
        var min: AppCompatTextView? = null
        var max: AppCompatTextView? = null
        var sliderValue: AppCompatTextView? = null

        /**
         * viewType is a primary-constructor property, so it is already assigned when this init
         * block calls bindViews.
         */
        init { bindViews() }

        override fun bindViews()
        {
            // Every layout has a label, so it is looked up for every type.
            label = findViewById(R.id.section_text)
            when(viewType) {
                0, 1 -> textArea = findViewById(R.id.section_text_field)
                2, 3, 7 -> time = findViewById(R.id.section_text_view)
                // Type 11 gets a spinner here and is bound as a plain dropdown, like type 5.
                4, 5, 11 -> dropDown = findViewById(R.id.section_spinner)
                6 -> radio = findViewById(R.id.section_radio_group)
                8 -> checkBox = findViewById(R.id.section_checkbox)
                9 -> {
                    // The GPS layout reuses the text-field ID for its coordinate display.
                    gps = findViewById(R.id.section_text_field)
                    gpsPull = findViewById(R.id.section_gps)
                }
                10 -> {
                    // The min, max and current-value labels are used only by the slider branch of
                    // onBind.
                    slider = findViewById(R.id.section_slider)
                    min = findViewById(R.id.section_min)
                    max = findViewById(R.id.section_max)
                    sliderValue = findViewById(R.id.slider_selected_value)
                }
            }
        }
    }
}
