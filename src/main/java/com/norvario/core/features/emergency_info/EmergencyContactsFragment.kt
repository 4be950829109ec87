/*
 * Shows the user's emergency contacts as a list grouped by category, loaded from and saved to a
 * per-app cache file. A MyInfoData object is read from that file into data, and updateItems
 * flattens its six category lists into items, putting a header row before each non-empty category.
 * The adapter draws header rows and contact rows from that list. Adding, editing and deleting all
 * go through dialogs and end in cacheContactInputs, which saves data, rebuilds items and redraws
 * the list. updateItems expects data to be set, which onViewInflated and onResume do before the
 * list is built.
 */
package com.norvario.core.features.emergency_info

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.base.recycler.BaseAdapter
import com.norvario.core.base.recycler.BaseViewHolder
import com.norvario.core.dialog.DialogItem
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.error.OCVLog
import com.norvario.core.models.InfoItem
import com.norvario.core.models.MyInfoData
import com.norvario.core.models.enums.InfoType
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair
import java.io.ObjectInputStream
import java.net.URLEncoder
import java.util.Vector
import kotlin.jvm.JvmStatic
import net.steamcrafted.materialiconlib.MaterialIconView

class EmergencyContactsFragment : OCVFragment() {

  /**
   * Each lazy view lookup runs on first access, so these must not be read before the fragment's
   * view exists.
   */
  val addContactButton: MaterialIconView by lazy {
    findViewById<MaterialIconView>(R.id.emergency_info_fab)
  }
  val noData: TextView by lazy {
    findViewById<TextView>(R.id.emergency_contact_nodata)
  }
  val recyclerView: RecyclerView by lazy {
    findViewById<RecyclerView>(R.id.emergency_list)
  }

  /**
   * Assigned in buildRecyclerView; cacheContactInputs calls setItems on it, so it must run after
   * the list has been built once.
   */
  private lateinit var adapter: BaseAdapter<EmergencyContactHolder, InfoItem>
  /**
   * Flattened header and contact rows; updateItems clears and refills this same Vector rather than
   * replacing it.
   */
  var items: Vector<InfoItem>? = Vector()
  /**
   * Category lists as last read from the cache, or a fresh empty MyInfoData when nothing usable
   * was read.
   */
  var data: MyInfoData? = null
  val linearLayoutManager = LinearLayoutManager(mAct)

  override fun onViewInflated() {
    try {
      val coordinator = TransactionCoordinator.getInstance()
      val androidId: String
      // Cache file name is the package name plus the two URL-encoded keys, so for package
      // com.example it is "com.example_emergencyInfo_emergencyContactData", since encoding leaves
      // plain letters unchanged.
      androidId = coordinator.activity.packageName + "_" + URLEncoder.encode("emergencyInfo", "UTF-8") + "_" + URLEncoder.encode("emergencyContactData", "UTF-8")
      var cached: MyInfoData? = null
      // A missing file or a failed read or cast is only logged, leaving cached null.
      try {
        cached = coordinator.activity.openFileInput(androidId).use { fis ->
          ObjectInputStream(fis).use { it.readObject() as MyInfoData }
        }
      } catch (e: Exception) {
        OCVLog.d("OCV - Caching Error", "Couldn't read cache for " + URLEncoder.encode("emergencyInfo") + "_" + URLEncoder.encode("emergencyContactData"))
      }
      try {
        data = cached
        // A null or empty result is replaced by an empty MyInfoData, so later data!! calls do not
        // throw.
        if (data == null || data!!.isEmpty) {
          data = MyInfoData()
        }
      } catch (e: Exception) {
        OCVLog.d("OCV - Caching Error", "No cache found for Emergency Info Contacts.")
      }
    } catch (e: Exception) {
      OCVLog.d("OCV - Caching Error", "No cache found for Emergency Info Contacts.")
    }
    if (items!!.isEmpty()) {
      noData.visibility = View.VISIBLE
    } else {
      noData.visibility = View.GONE
    }
    // The loading indicator is stopped before the button and list are set up.
    mAct.stopLoading()
    build()
  }

  override fun onPause() {
    super.onPause()
    // Saves under the same two keys that onViewInflated and onResume read back, then rebuilds
    // items from data.
    TransactionCoordinator.getInstance().cache("emergencyInfo", "emergencyContactData", data)
    updateItems()
  }

  override fun onResume() {
    super.onResume()
    val coordinator = TransactionCoordinator.getInstance()
    // Same file name as in onViewInflated.
    val androidId = coordinator.activity.packageName + "_" + URLEncoder.encode("emergencyInfo", "UTF-8") + "_" + URLEncoder.encode("emergencyContactData", "UTF-8")
    var cached: MyInfoData? = null
    try {
      cached = coordinator.activity.openFileInput(androidId).use { fis ->
        ObjectInputStream(fis).use { it.readObject() as MyInfoData }
      }
    } catch (e: Exception) {
      OCVLog.d("OCV - Caching Error", "Couldn't read cache for " + URLEncoder.encode("emergencyInfo") + "_" + URLEncoder.encode("emergencyContactData"))
    }
    // data is reloaded from the cache on every resume, so changes saved while paused are picked
    // up.
    data = cached

    if (data == null || data!!.isEmpty) {
      data = MyInfoData()
    }
    // Refreshes any adapter already attached before buildRecyclerView creates a new one.
    if (recyclerView.adapter != null) {
      recyclerView.adapter!!.notifyDataSetChanged()
    }
    if (items!!.isEmpty()) {
      noData.visibility = View.VISIBLE
    } else {
      noData.visibility = View.GONE
    }
    buildRecyclerView()
  }

  private fun build() {
    linearLayoutManager.isSmoothScrollbarEnabled = true
    addContactButton.visibility = View.VISIBLE
    val navBarColor = mAct.navBarColor
    // The icon is tinted black when the nav bar color is light, otherwise with the nav bar color
    // itself.
    val textColor = if (mAct.isLightColor(navBarColor)) Color.BLACK else navBarColor
    addContactButton.setColorFilter(textColor)
    // The button opens a category picker, and the chosen InfoType goes to setInfoType, which opens
    // the dialog for the new entry.
    addContactButton.setOnClickListener { view: View? ->
      OCVDialog.createInitialInfoContactDialog(mAct, object : ReturnDelegate<InfoType> {
        override fun receive(type: InfoType) {
          setInfoType(type)
        }
      })
    }
    buildRecyclerView()
  }

  /**
   * Rebuilds items only when data has content, then creates a fresh adapter over items.
   */
  private fun buildRecyclerView() {
    recyclerView.layoutManager = linearLayoutManager
    if (data != null && !data!!.isEmpty) {
      updateItems()
    }
    adapter = object : BaseAdapter<EmergencyContactHolder, InfoItem>(mAct, recyclerView, items, R.layout.emergency_contact_item) {
      // Header rows are view type 0 and contact rows type 1, and instantiateViewHolder picks the
      // layout by the same numbers.
      override fun getItemViewType(position: Int): Int {
        return if (!items[position].header) {
          1
        } else {
          0
        }
      }

      override fun instantiateViewHolder(root: ViewGroup?, viewType: Int): EmergencyContactHolder {
        return if (viewType == 0) {
          EmergencyContactHolder(LayoutInflater.from(mAct).inflate(R.layout.section_header, root, false))
        } else {
          EmergencyContactHolder(LayoutInflater.from(mAct).inflate(R.layout.emergency_contact_item, root, false))
        }
      }

      // Header rows only get their title. A contact row shows its name, or "No Name" when the
      // title is empty, and adds one text line for each non-empty field in the order relation,
      // birthday, address, phone, home phone, medical info, description, policy number. For
      // example, an item with type "Spouse" and a phone number gets two lines: "Relation: Spouse"
      // and "Phone: " followed by the number.
      override fun onBind(holder: EmergencyContactHolder?, item: InfoItem?, position: Int) {
        if (item!!.header) {
          holder!!.headerInfoType!!.text = item.title
          return
        }
        holder!!.name!!.text = if (!mAct.isNullOrEmpty(item.title)) item.title else "No Name"
        if (item.image != null) {
          Glide.with(mAct).load(item.image.filePath).into(holder.image!!)
          if (holder.imageholder != null) {
            holder.imageholder!!.visibility = View.VISIBLE
          }
        } else {
          if (holder.imageholder != null) {
            holder.imageholder!!.visibility = View.GONE
          }
        }
        // A long press opens the options dialog; deleteContact returns false, so the press is
        // reported as not consumed.
        holder.itemView.setOnLongClickListener { view: View? ->
          deleteContact(item, position)
        }
        // Recycled holders still hold the previous item's attribute lines, so the container is
        // emptied before new lines are added.
        holder.layout!!.removeAllViews()
        if (!mAct.isNullOrEmpty(item.type)) {
          val text = LayoutInflater.from(mAct).inflate(R.layout.my_info_text_view, holder.layout, false) as TextView
          text.text = "Relation: " + item.type
          holder.layout!!.addView(text)
        }
        if (!mAct.isNullOrEmpty(item.birthday)) {
          val text = LayoutInflater.from(mAct).inflate(R.layout.my_info_text_view, holder.layout, false) as TextView
          text.text = "Birthday: " + item.birthday
          holder.layout!!.addView(text)
        }
        if (!mAct.isNullOrEmpty(item.address)) {
          val text = LayoutInflater.from(mAct).inflate(R.layout.my_info_text_view, holder.layout, false) as TextView
          text.text = "Address: " + item.address
          holder.layout!!.addView(text)
        }
        if (!mAct.isNullOrEmpty(item.phone)) {
          val text = LayoutInflater.from(mAct).inflate(R.layout.my_info_text_view, holder.layout, false) as TextView
          text.text = "Phone: " + item.phone
          holder.layout!!.addView(text)
        }
        if (!mAct.isNullOrEmpty(item.homePhone)) {
          val text = LayoutInflater.from(mAct).inflate(R.layout.my_info_text_view, holder.layout, false) as TextView
          text.text = "Home Phone: " + item.homePhone
          holder.layout!!.addView(text)
        }
        if (!mAct.isNullOrEmpty(item.medInfo)) {
          val text = LayoutInflater.from(mAct).inflate(R.layout.my_info_text_view, holder.layout, false) as TextView
          text.text = "Medical Info: " + item.medInfo
          holder.layout!!.addView(text)
        }
        if (!mAct.isNullOrEmpty(item.description)) {
          val text = LayoutInflater.from(mAct).inflate(R.layout.my_info_text_view, holder.layout, false) as TextView
          text.text = "Description: " + item.description
          holder.layout!!.addView(text)
        }
        if (!mAct.isNullOrEmpty(item.policyNo)) {
          val text = LayoutInflater.from(mAct).inflate(R.layout.my_info_text_view, holder.layout, false) as TextView
          text.text = "Policy Number: " + item.policyNo
          holder.layout!!.addView(text)
        }
        if (item.image != null) {
          Glide.with(mAct).load(item.image.filePath).into(holder.image!!)
          holder.image!!.visibility = View.VISIBLE
        } else {
          holder.imageholder!!.visibility = View.GONE
        }
      }

      override fun getItemCount(): Int {
        return items.size
      }
    }
  }

  /**
   * Opens an options dialog for the pressed row. "View/Edit Item" opens the item dialog with the
   * item and its type, then saves and updates the row at position. "Delete Item" removes the item
   * from the list in data that matches its itemType, saves and refreshes, then closes the dialog.
   */
  private fun deleteContact(item: InfoItem, position: Int): Boolean {
    OCVDialog.createDialog(mAct, OCVArgs(SerialPair("title", "Item Options")),
      DialogItem("View/Edit Item") {
        OCVDialog.createInfoContactItemDialog(mAct, object : ReturnDelegate<InfoItem> {
          override fun receive(edited: InfoItem) {
            cacheContactInputs()
            recyclerView.adapter?.notifyItemChanged(position)
          }
        }, item.itemType, item)
      }, DialogItem("Delete Item") {
      try {
        // Types without a branch remove nothing, and a NullPointerException during removal is
        // caught, so saving and refreshing still run.
        when (item.itemType) {
          InfoType.FAMILY -> {
            data!!.removeFamilyItem(item)
          }
          InfoType.MEDICAL -> {
            data!!.removeMedicalItem(item)
          }
          InfoType.INSURANCE -> {
            data!!.removeInsuranceItem(item)
          }
          InfoType.LOCATIONS -> {
            data!!.removeLocationItem(item)
          }
          InfoType.OUT_OF_TOWN -> {
            data!!.removeOutOfTownItem(item)
          }
          InfoType.IMPORTANT_NUMBERS -> {
            data!!.removeImportantNoItem(item)
          }
          else -> {
          }
        }
      } catch (t: NullPointerException) {
      }
      cacheContactInputs()
      OCVDialog.dismiss()
    })
    return false
  }

  /**
   * Rebuilds items in a fixed order: Family, Medical, Insurance, Out of Town, Location, Important
   * Numbers. Each non-empty category adds a new header followed by its entries. For example, two
   * family entries and one insurance entry give five rows: Family header, two family rows,
   * Insurance header, one insurance row.
   */
  private fun updateItems() {
    if (!items.isNullOrEmpty()) {
      items?.clear()
    }
    val familyItems = data!!.familyItems
    if (!familyItems.isNullOrEmpty()) {
      val header = InfoItem()
      header.title = "Family"
      header.header = true
      items?.add(header)
      items?.addAll(data!!.familyItems)
    }
    val medicalItems = data!!.medicalItems
    if (!medicalItems.isNullOrEmpty()) {
      val header = InfoItem()
      header.title = "Medical"
      header.header = true
      items?.add(header)
      items?.addAll(data!!.medicalItems)
    }
    val insuranceItems = data!!.insuranceItems
    if (!insuranceItems.isNullOrEmpty()) {
      val header = InfoItem()
      header.title = "Insurance"
      header.header = true
      items?.add(header)
      items?.addAll(data!!.insuranceItems)
    }
    val outOfTownItems = data!!.outOfTownItems
    if (!outOfTownItems.isNullOrEmpty()) {
      val header = InfoItem()
      header.title = "Out of Town"
      header.header = true
      items?.add(header)
      items?.addAll(data!!.outOfTownItems)
    }
    val locationItems = data!!.locationItems
    if (!locationItems.isNullOrEmpty()) {
      val header = InfoItem()
      header.title = "Location"
      header.header = true
      items?.add(header)
      items?.addAll(data!!.locationItems)
    }
    val importantNoItems = data!!.importantNoItems
    if (!importantNoItems.isNullOrEmpty()) {
      val header = InfoItem()
      header.title = "Important Numbers"
      header.header = true
      items?.add(header)
      items?.addAll(data!!.importantNoItems)
    }
  }

  /**
   * Saves data to the cache first, then rebuilds items and refreshes the adapter and the
   * empty-state text.
   */
  private fun cacheContactInputs() {
    TransactionCoordinator.getInstance().cache("emergencyInfo", "emergencyContactData", data)
    updateItems()
    // Detach and reattach the adapter so the list is redrawn from scratch
    val adapter = recyclerView.adapter
    recyclerView.adapter = null
    recyclerView.adapter = adapter
    recyclerView.adapter!!.notifyDataSetChanged()
    // Hands the rebuilt list to the adapter kept in the field.
    this.adapter.setItems(items)
    if (items!!.isEmpty()) {
      noData.visibility = View.VISIBLE
    } else {
      noData.visibility = View.GONE
    }
  }

  /**
   * Opens the entry dialog for the chosen type; a category list that is null is skipped by ?. and
   * the new item is not stored there.
   */
  private fun setInfoType(type: InfoType) {
    OCVDialog.createInfoContactItemDialog(mAct, object : ReturnDelegate<InfoItem> {
      override fun receive(item: InfoItem) {
        // File the new entry under the chosen category, then persist and refresh
        when (type) {
          InfoType.FAMILY -> data!!.familyItems?.add(item)
          InfoType.MEDICAL -> data!!.medicalItems?.add(item)
          InfoType.INSURANCE -> data!!.insuranceItems?.add(item)
          InfoType.LOCATIONS -> data!!.locationItems?.add(item)
          InfoType.OUT_OF_TOWN -> data!!.outOfTownItems?.add(item)
          InfoType.IMPORTANT_NUMBERS -> data!!.importantNoItems?.add(item)
          else -> {
          }
        }
        cacheContactInputs()
      }
    }, type)
  }

  override fun setLayoutID() {
    // Layout that holds the add button, the empty-state text and the list looked up above.
    layoutID = R.layout.emergency_contact_frag
  }

  override fun onClick(v: View?) {}

  /**
   * One holder type serves both layouts: header rows use headerInfoType, contact rows use the
   * other fields.
   */
  class EmergencyContactHolder(itemView: View) : BaseViewHolder(itemView) {

    var imageholder: FrameLayout? = null
    var image: ImageView? = null
    var name: AppCompatTextView? = null
    var layout: LinearLayout? = null
    var headerInfoType: AppCompatTextView? = null
    var card: CardView? = null

    override fun bindViews() {
      imageholder = findViewById(R.id.emergency_circle_contact_bg)
      image = findViewById(R.id.emergency_contact_image)
      name = findViewById(R.id.emergency_contact_title)
      layout = findViewById(R.id.emergency_contact_attributes)
      headerInfoType = findViewById(R.id.header_title_tv)
      card = findViewById(R.id.emergency_contact_card)
    }
  }

  companion object {
    @JvmStatic
    fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
      // Stores args in the fragment's arguments Bundle under "args" and gives the fragment its
      // coordinator activity before returning it.
      val frag: BaseFragment = EmergencyContactsFragment()
      frag.setCoordinatorAct(activity)
      val fargs = Bundle()
      fargs.putSerializable("args", args)
      frag.setArguments(fargs)
      return frag
    }
  }
}
