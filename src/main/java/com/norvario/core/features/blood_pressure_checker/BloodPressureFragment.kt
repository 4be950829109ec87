/*
 * Records blood pressure readings typed as systolic and diastolic whole numbers, sorts each into a
 * category and keeps a newest-first log shown in a RecyclerView. When the view is inflated, any
 * saved log is loaded from TransactionCoordinator under "BloodPressureCalc"/"LogItems", and then
 * build sets up the input button and the adapter. Every add or delete changes bloodLogItems first,
 * then cacheBloodLogs saves the whole list and refreshes the adapter. The options menu shares the
 * log as a CSV file and toggles a delete mode that shows a delete icon on each row. adapter is set
 * only in build, so cacheBloodLogs and the edit toggle depend on build having run first.
 */
package com.norvario.core.features.blood_pressure_checker

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Environment
import android.util.TypedValue
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.base.recycler.BaseAdapter
import com.norvario.core.base.recycler.BaseViewHolder
import com.norvario.core.models.BloodLogItem
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.OptionsMenuManager

import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Vector

import net.steamcrafted.materialiconlib.MaterialMenuInflater

@Suppress("DEPRECATION")
class BloodPressureFragment: OCVFragment() {

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            // The coordinator activity is attached before the fragment is returned, and the
            // OCVArgs go into the arguments bundle under the key "args".
            val f = BloodPressureFragment().apply { setCoordinatorAct(activity) }
            val b = Bundle()
            b.putSerializable("args", args)
            f.setArguments(b)
            return f
        }
    }

    val recyclerView by lazy { findViewById<RecyclerView>(R.id.blood_log_recycler) }
    val systolicEditText by lazy { findViewById<EditText>(R.id.systolic_edit_text) }
    val diastolicEditText by lazy { findViewById<EditText>(R.id.diastolic_edit_text) }
    private lateinit var adapter: BaseAdapter<BloodHolder, BloodLogItem>
    /**
     * The adapter is given this same Vector, so changing it in place and then calling
     * notifyDataSetChanged is enough to update the list on screen.
     */
    var bloodLogItems: Vector<BloodLogItem>? = Vector<BloodLogItem>()
    /**
     * These temp fields are scratch values shared by the input handler and the delete handler, and
     * each handler overwrites them.
     */
    var tempDate = "Ring of Destruction"
    var tempTime = "Cat Shark"
    var tempSystolic = 0
    var tempDiastolic = 0
    var tempBloodRate = "Mirror Force"
    var tempBloodPressure = "Destiny Hero Plasma"
    /**
     * Both strings are formatted once, when the fragment is created, so every reading added during
     * this fragment's lifetime gets the same date and time.
     */
    var date: String = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(Date())
    var time: String = SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date())
    /**
     * When true, onBind shows each row's delete icon, and the log_edit menu item toggles it.
     */
    var deleting = false

    override fun onClick(v: View?) {
        TODO("Not yet implemented")
    }

    override fun setLayoutID() {
        layoutID = R.layout.blood_pressure_frag
    }

    override fun onViewInflated() {
        mAct.startLoading()
        setHasOptionsMenu(true)
        // Loaded items are appended to the list that already exists rather than replacing it, so
        // the adapter built later starts with the saved log.
        TransactionCoordinator.getInstance().load<Vector<BloodLogItem>>("BloodPressureCalc", "LogItems")?.let {
            bloodLogItems!!.addAll(it)
        }
        mAct.runOnUiThread { build() }
    }

    private fun build() {
        mAct.stopLoading()
        findViewById<Button>(R.id.input_button).setOnClickListener {
            if(systolicEditText.text.toString().trim().isNotEmpty()
                && diastolicEditText.text.toString().trim().isNotEmpty()) {
                // Both fields were checked non-empty; text that is not a whole number within Int
                // range is ignored.
                tempSystolic = systolicEditText.text.toString().toIntOrNull() ?: return@setOnClickListener
                tempDiastolic = diastolicEditText.text.toString().toIntOrNull() ?: return@setOnClickListener
                tempBloodPressure = "$tempSystolic/$tempDiastolic mmHg"
                // The first matching branch wins, so the order of the tests matters. For example,
                // 185/90 gives High Crisis, 135/70 gives High, 125/70 gives Elevated, 110/70 gives
                // Normal, and 125/55 fails every test and gives Hypotension.
                tempBloodRate = if(tempSystolic > 180 || tempDiastolic > 120) "High\nCrisis"
                else if(tempSystolic >= 130 || tempDiastolic >= 80) "High"
                else if(tempSystolic >= 120 && tempDiastolic >= 60) "Elevated"
                else if(tempSystolic >= 90 && tempDiastolic >= 60) "Normal"
                else "Hypotension"
                // Inserting at index 0 keeps the newest reading at the top of the list.
                bloodLogItems!!.insertElementAt(BloodLogItem(tempBloodPressure, date, time, tempBloodRate),0)
                cacheBloodLogs()
                systolicEditText.text.clear()
                diastolicEditText.text.clear()
            }
            // This checks tempBloodRate after the block above, whether or not a new reading was
            // added in this click.
            if(tempBloodRate == "High\nCrisis") {
                Toast.makeText(activity, "If your blood pressure is above 180/120, it's considered a hypertensive crisis and you should seek medical help immediately", Toast.LENGTH_LONG).show()
            }
        }
        recyclerView.layoutManager = LinearLayoutManager(mAct)
        // The row layout is blood_detail_item, and each row is bound through BloodHolder.
        adapter = object: BaseAdapter<BloodHolder, BloodLogItem>(mAct, recyclerView, bloodLogItems, R.layout.blood_detail_item) {
            override fun instantiateViewHolder(parent: ViewGroup, viewType: Int): BloodHolder {
                return BloodHolder(getView(parent))
            }

            override fun onBind(holder: BloodHolder?, item: BloodLogItem?, position: Int) {
                holder!!.bloodPressure!!.text = item!!.bloodPressure
                holder.bloodDate!!.text = item.bloodDate
                holder.bloodTime!!.text = item.bloodTime
                holder.bloodRate!!.text = item.bloodRate
                // Visibility is set on every bind because rows are recycled, and a toggle only
                // takes effect once notifyDataSetChanged rebinds the rows.
                if(deleting) holder.deleteLogButton!!.visibility = View.VISIBLE else holder.deleteLogButton!!.visibility = View.GONE
                // The row's item is found again by comparing the text shown in the row's four
                // fields with each entry's values.
                holder.deleteLogButton!!.setOnClickListener {
                    adapter.notifyDataSetChanged()
                    tempDate = holder.bloodDate?.text.toString()
                    tempTime = holder.bloodTime?.text.toString()
                    tempBloodPressure = holder.bloodPressure?.text.toString()
                    tempBloodRate = holder.bloodRate?.text.toString()
                    // Only the first entry that matches on date, time, pressure and rate is
                    // removed, so one of two identical readings stays in the list.
                    var index = 0
                    for(bloodLogItem in bloodLogItems!!) {
                        if(tempDate == bloodLogItem.bloodDate &&
                            tempTime == bloodLogItem.bloodTime &&
                            tempBloodPressure == bloodLogItem.bloodPressure &&
                            tempBloodRate == bloodLogItem.bloodRate) {
                            bloodLogItems!!.removeAt(index)
                            cacheBloodLogs()
                            break
                        }
                        index++
                    }
                }
                // The row's color box is tinted according to the category text, and a category
                // with no branch here leaves the tint unchanged.
                when(item.bloodRate) {
                    "High\nCrisis" -> holder.rateColorBox!!.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP)
                    "Stage 2" -> holder.rateColorBox!!.setColorFilter(Color.parseColor("#ba3a02"), PorterDuff.Mode.SRC_ATOP)
                    "High" -> holder.rateColorBox!!.setColorFilter(Color.parseColor("#ffb601"), PorterDuff.Mode.SRC_ATOP)
                    "Elevated" -> holder.rateColorBox!!.setColorFilter(Color.parseColor("#ffec01"), PorterDuff.Mode.SRC_ATOP)
                    "Normal" -> holder.rateColorBox!!.setColorFilter(Color.parseColor("#a6ce39"), PorterDuff.Mode.SRC_ATOP)
                    "Hypotension" -> holder.rateColorBox!!.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        val iconPrimaryColor = TypedValue()
        // The theme's foregroundColor attribute is resolved so that the menu icons use it as their
        // default color.
        mAct.theme.resolveAttribute(R.attr.foregroundColor, iconPrimaryColor, true)
        MaterialMenuInflater.with(context)
            .setDefaultColor(iconPrimaryColor.data)
            .inflate(R.menu.menu_blood_pressure, menu)

        // The CSV is written to the app's external Documents directory under a fixed name,
        // replacing the previous export each time.
        OptionsMenuManager.createMenuOptionItem(menu.findItem(R.id.blood_menu_share)) {
            val storageDir: File? = requireContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
            val fileLocation = storageDir!!.absolutePath + File.separator+"Exported_Blood_Pressure_Logs.csv"
            val file = File(fileLocation)

            val writer = FileWriter(file)
            // The header has four columns, and toStringCSV is expected to produce one matching
            // line for each entry, in newest-first order.
            writer.append("Mercury Measure, Date, Time, Stage\n")
            for(b in bloodLogItems!!) {
                writer.append(b.toStringCSV()+"\n")
            }
            writer.flush()
            writer.close()

            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/csv"
            // FileProvider needs a provider registered with the authority packageName +
            // ".provider" and a path covering this file, otherwise it throws instead of returning
            // a content URI.
            val uri = FileProvider.getUriForFile(
                mAct,
                mAct.packageName + ".provider",
                file
            )

            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.putExtra(Intent.EXTRA_SUBJECT, "Sharing File...")
            intent.putExtra(Intent.EXTRA_TEXT, "Sharing File...")
            // The read grant lets the app chosen in the share sheet open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(intent, "Share File"))
        }

        // Each tap flips delete mode, and the full refresh rebinds every row so the delete icons
        // appear or disappear.
        OptionsMenuManager.createMenuOptionItem(menu.findItem(R.id.log_edit)) {
            if(deleting) {
                deleting = false
                adapter.notifyDataSetChanged()
            } else {
                deleting = true
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * The whole current list is saved under the same keys that onViewInflated loads from, and then
     * the rows are refreshed.
     */
    private fun cacheBloodLogs() {
        TransactionCoordinator.getInstance().cache("BloodPressureCalc", "LogItems", bloodLogItems)
        adapter.notifyDataSetChanged()
    }

    /**
     * Each view field stays null until bindViews runs, so onBind uses !! on the assumption that
     * all seven views were found.
     */
    class BloodHolder(itemView: View): BaseViewHolder(itemView) {
        var bloodPressure: AppCompatTextView? = null
        var bloodDate: AppCompatTextView? = null
        var bloodTime: AppCompatTextView? = null
        var bloodRate: AppCompatTextView? = null
        var card: CardView? = null
        var rateColorBox: ImageView? = null
        var deleteLogButton: ImageView? = null

        override fun bindViews() {
            bloodPressure = findViewById(R.id.mercury_measure)
            bloodDate = findViewById(R.id.blood_date)
            bloodTime = findViewById(R.id.blood_time)
            bloodRate = findViewById(R.id.blood_rate)
            card = findViewById(R.id.container)
            rateColorBox = findViewById(R.id.rate_color_box)
            deleteLogButton = findViewById(R.id.delete_log_button)
        }

    }

}
