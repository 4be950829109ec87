/*
 * Keeps a list of vendor contacts that the user adds by hand or by scanning a JSON code with the
 * camera, and stores it through the transaction coordinator under the keys "Vendor
 * Scanner"/"Vendors". rawVendors holds the real entries. sortVendorList orders them,
 * getVendorItemsFromRawVendors copies them into vendorItems with letter header rows, and the
 * adapter built in bind() shows vendorItems with search filtering and an alphabet fast-scroll
 * index. After any change to rawVendors, onListUpdated must run to cache, re-sort, rebuild and
 * refresh. The options menu clears all vendors through a confirm dialog, or exports rawVendors to
 * a CSV file and shares it through a FileProvider URI.
 */
package com.norvario.core.features.vendor_scanner

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Environment
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.SectionIndexer

import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.QuickTextWatcher
import com.norvario.core.base.coordinators.PermissionCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.base.recycler.BaseAdapter
import com.norvario.core.base.recycler.BaseViewHolder
import com.norvario.core.dialog.DialogItem
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.models.ContactEntry
import com.norvario.core.models.OCVImage
import com.norvario.core.models.VendorScannerFeed
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.OptionsMenuManager
import com.norvario.core.utility.SerialPair
import com.norvario.core.utility.StringArrayListMoshiAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonEncodingException
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import de.klimek.scanner.ScannerView

import `in`.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView

import java.io.File
import java.io.FileWriter
import java.util.ArrayList
import java.util.Locale
import java.util.Vector

import net.steamcrafted.materialiconlib.MaterialIconView
import net.steamcrafted.materialiconlib.MaterialMenuInflater

/**
 * The "VendorScanner" module.
 * A list of vendor contacts that can be added manually or by scanning a code
 */
class VendorScannerFragment : OCVFragment() {

    //   Variables
    var rawVendors = Vector<VendorItem>()
    /**
     * Display list built from rawVendors with header rows (header = true) mixed in. The adapter is
     * built over this same Vector instance, so it is refilled in place with clear/add and never
     * reassigned.
     */
    var vendorItems = Vector<VendorItem>()
    /**
     * Header labels in the same order as the header rows in vendorItems, with "#" placed first
     * when any name starts with a non-letter.
     */
    var headerLetters = Vector<String>()
    /**
     * Scratch list that getItemViewType refills from vendorItems whenever the search box holds
     * text.
     */
    var filteredItems = Vector<VendorItem>()
    /**
     * Assigned in bind(). onListUpdated touches it, so it may only run after onViewInflated has
     * reached bind().
     */
    private lateinit var adapter: BaseAdapter<VendorItemHolder, VendorItem>
    /**
     * Shared coordinator used here for the cache, image capture, calls, emails and contact
     * actions.
     */
    private val transactionCoordinator = TransactionCoordinator.getInstance()


    /**
     * Lazy lookup, so the first access must come after the fragment's view has been inflated.
     */
    val recyclerView: IndexFastScrollRecyclerView by lazy {
        findViewById(R.id.vendor_recycler) as IndexFastScrollRecyclerView
    }
    val search: EditText by lazy {
        findViewById(R.id.search) as EditText
    }

    override fun setLayoutID() {
        layoutID = R.layout.vendor_scanner_frag
    }


    /**
     * Order matters here: loading starts, the cache is read, the list is sorted and headers are
     * built, the buttons are wired, and bind() creates the adapter and ends the loading state.
     */
    override fun onViewInflated() {
        mAct.startLoading()
        //  Read vendors from cache
        val cachedItems = transactionCoordinator.load<Vector<VendorItem>>("Vendor Scanner", "Vendors")
        if(cachedItems != null) {
            rawVendors = cachedItems
        }

        // Sorting must come first, because header grouping compares each entry's first letter with
        // the entry before it.
        sortVendorList()
        getVendorItemsFromRawVendors()

        (findViewById(R.id.manually_add_button) as Button).setOnClickListener {
            // Opens the vendor dialog on a new empty VendorItem. The dialog result goes to a
            // ManualVendorReturnDelegate that holds this fragment.
            OCVDialog.createVendorDialog(ManualVendorReturnDelegate(this), mAct, VendorItem(), true)
        }

        val singleScanButton = findViewById(R.id.scan_button) as Button
        singleScanButton.setOnClickListener {
            // The scanner opens only when this call returns true. Otherwise the click does
            // nothing.
            if (PermissionCoordinator.getInstance().requestPermissionWithForce(PermissionCoordinator.getRequestCode(Manifest.permission.CAMERA))) {
                val scannerDialog = Dialog(mAct, R.style.OCVAlertDialog)
                val dialogView = LayoutInflater.from(mAct).inflate(R.layout.scan_button, null, false)
                dialogView.findViewById<MaterialIconView>(R.id.booth_scanner_dismiss).setOnClickListener {
                    scannerDialog.dismiss()
                }
                val scanner = dialogView.findViewById(R.id.vendor_scanner_camera) as ScannerView
                // Stopping the camera on dismiss covers both exits: the dismiss icon and a
                // successful decode.
                scannerDialog.setOnDismissListener { scanner.stopScanning() }
                scannerDialog.setContentView(dialogView)
                scannerDialog.show()

                scanner.apply {
                    // A decoded string is parsed as JSON and turned into a VendorItem, then the
                    // dialog closes and the vendor is appended and saved through onListUpdated.
                    // Malformed JSON raises JsonEncodingException. Wrong types or a missing name
                    // raise JsonDataException. Either one shows a toast and leaves the scanner
                    // running for another try.
                    setOnDecodedCallback { code: String->
                        try {
                            val scanItem = getVendorFeed(code)
                            val vendor = vendorFeedCreator(scanItem)
                            scannerDialog.dismiss()
                            rawVendors.add(vendor)
                            onListUpdated()
                        } catch (e5: JsonEncodingException) {
                            mAct.displayToast("Invalid Code")
                        } catch (e6: JsonDataException) {
                            mAct.displayToast("Invalid Code")
                        }                    }
                    startScanning()

                }
            }

        }
        bind()
    }

    //  OptionsMenu Creation
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this flag onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        //  Set Icon Color according to the theme of the device
        val typedValue = TypedValue()
        val theme = mAct.theme
        // Resolves the theme's foregroundColor attribute. typedValue.data then holds the packed
        // color used to tint the menu icons.
        theme.resolveAttribute(R.attr.foregroundColor, typedValue, true)
        @ColorInt val color = typedValue.data

        MaterialMenuInflater.with(context)
                .setDefaultColor(color)
                .inflate(R.menu.menu_vendor_scanner, menu)

        //  Clear all vendors
        val newRsvpDialog: MenuItem = menu.findItem(R.id.menu_clear_all)
        // Clearing happens only after confirmation, and the result goes to a
        // ClearAllReturnDelegate for this fragment.
        OptionsMenuManager.createMenuOptionItem(newRsvpDialog) {
            OCVDialog.createConfirmClearAllDialog(mAct, ClearAllReturnDelegate(this@VendorScannerFragment))
        }

        val item: MenuItem = menu.findItem(R.id.menu_share)
        OptionsMenuManager.createMenuOptionItem(item) {
            //  This will allow the formatting of the data and sharing it to anyone
            val csvFilePath = requireContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!.absolutePath
            // The file name is fixed, and FileWriter truncates an existing file, so each export
            // overwrites the one before.
            val readyToExport = File(csvFilePath, "Exported_Vendors.csv")
            val fileWriter = FileWriter(readyToExport)
            //  Set columns
            fileWriter.append("Name, Job Title, Address, Phone, Email, Notes\n")
            //  Append vendors data
            for (vendor: VendorItem in rawVendors) {
                // One row per rawVendors entry. Header rows exist only in vendorItems, so they
                // never reach the CSV.
                fileWriter.append(vendor.toStringCSV() + "\n")
            }
            fileWriter.flush()
            fileWriter.close()

            // The URI authority is the package name plus ".provider", which must match a
            // FileProvider declared in the manifest. The read-URI flag lets the receiving app open
            // the file.
            val emailIntent = Intent(Intent.ACTION_SEND)
                    //  Setup Data type as CSV
                    .setType("text/csv")
                    //  Setup send data functions for files
                    .putExtra(
                            Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                            mAct,
                            mAct.packageName + ".provider", readyToExport))
                    .putExtra(Intent.EXTRA_SUBJECT, "Sharing File...")
                    .putExtra(Intent.EXTRA_TEXT, "Sharing File...")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(
                    Intent.createChooser(emailIntent, "Share File")
            )
        }
    }

    //  Binds adapter to the UI
    private fun bind() {
        // Sets up the vertical layout manager, the adapter, the search listener and the index bar,
        // then ends the loading state that onViewInflated started.
        val layoutManager = LinearLayoutManager(mAct)
        layoutManager.isSmoothScrollbarEnabled = true
        recyclerView.layoutManager = layoutManager

        //  Set custom adapter
        adapter = object : BaseAdapter<VendorItemHolder, VendorItem>(mAct, recyclerView, vendorItems, -9999), SectionIndexer {
            //  Bind Holder based on position
            override fun instantiateViewHolder(parent: ViewGroup, viewType: Int): VendorItemHolder {
                val holder: VendorItemHolder
                // View type 0 inflates a vendor row and any other type inflates a header row. Both
                // holders are marked non-recyclable.
                when(viewType) {
                    0 -> {
                        val v = LayoutInflater.from(mAct).inflate(R.layout.vendor_scanner_item, parent, false)
                        holder = VendorItemHolder(v)
                        holder.setIsRecyclable(false)
                    }
                    else -> {
                        val v = LayoutInflater.from(mAct).inflate(R.layout.vendor_scanner_header, parent, false)
                        holder = VendorItemHolder(v)
                        holder.setIsRecyclable(false)
                    }
                }

                return holder
            }

            //  Check if item is of item viewType or header viewType
            override fun getItemViewType(position: Int): Int {
                // Returns 1 for header rows and 0 for vendor rows. When the search box has text,
                // filteredItems is rebuilt with inFilter on each call and indexed by position.
                // Header rows stay only if their label matches too. For example, the query "a"
                // keeps header "A" because "a" contains "a", but it drops header "B".
                var details = 0
                if(search.text != null && search.text.toString() != "") {
                    filteredItems.clear()
                    //  Filter logic
                    for (item: VendorItem in vendorItems) {
                        if(inFilter(item, search.text .toString().lowercase(Locale.ENGLISH))) {
                            filteredItems.add(item)
                        }
                    }

                    if (filteredItems[position].header) {
                        details = 1
                    }
                } else {
                    if (vendorItems[position].header) {
                        details = 1
                    }
                }

                return details
            }

            //  Bind each item
            public override fun onBind(holder: VendorItemHolder, item: VendorItem, position: Int) {
                // Header rows show only their label through this name view. The detail fields
                // below are filled only for vendor rows.
                holder.name!!.text = item.name
                if (getItemViewType(position) == 0) {

                    //  Show optional vendor details
                    if (!item.title.isNullOrEmpty()) {
                        holder.title!!.visibility = View.VISIBLE
                        holder.title!!.text = "Job Title: "+item.title
                    } else {
                        holder.title!!.visibility = View.GONE
                    }
                    if (!item.address.isNullOrEmpty()) {
                        holder.address!!.visibility = View.VISIBLE
                        holder.address!!.text = "Address: "+item.address
                    } else {
                        holder.address!!.visibility = View.GONE
                    }
                    if (!item.phone.isNullOrEmpty()) {
                        holder.phone!!.visibility = View.VISIBLE
                        holder.phone!!.text = "Phone: "+ item.phone
                    } else {
                        holder.phone!!.visibility = View.GONE
                    }
                    if (!item.email.isNullOrEmpty()) {
                        holder.email!!.visibility = View.VISIBLE
                        holder.email!!.text = "Email: "+ item.email
                    } else {
                        holder.email!!.visibility = View.GONE
                    }
                    //  Show note
                    if (!item.notes.isNullOrEmpty()) {
                        holder.notes!!.visibility = View.VISIBLE
                        holder.notes!!.text = "Note: " + item.notes
                    } else {
                        holder.notes!!.visibility = View.GONE
                    }
                    //  load image if user took one
                    if (!item.imageFilePath.isNullOrEmpty()) {
                        // The image card appears only when a file path is stored, and Glide loads
                        // that path into the image view.
                        holder.imageCard!!.visibility = View.VISIBLE
                        holder.image!!.visibility = View.VISIBLE
                        Glide.with(mAct).load(item.imageFilePath).into(holder.image!!)
                    } else {
                        holder.imageCard!!.visibility = View.GONE
                        holder.image!!.visibility = View.GONE
                    }

                    //  Dialog options will be stored here for dialog creation
                    val list = Vector<DialogItem>()

                    //  Edit entry functionality
                    list.add(
                            DialogItem("Edit Entry") {
                                OCVDialog.createVendorDialog(EditVendorReturnDelegate(this@VendorScannerFragment), mAct, item, false)
                            })

                    holder.imageCard!!.setOnClickListener {
                        // Reads the adapter's item at the holder's current position when clicked,
                        // instead of the item captured at bind time.
                        OCVDialog.createImageDialog(mAct, items[holder.adapterPosition].imageFilePath)
                    }

                    //  Add note functionality
                    list.add(
                            DialogItem(
                                    "Add Note") {
                                OCVDialog.createVendorNoteDialog(AddNoteReturnDelegate(this@VendorScannerFragment), mAct, item)
                            })

                    //  Add Image functionality
                    list.add(
                            DialogItem(
                                    "Add Image") {
                                    // When an image is captured, its path is stored on the item
                                    // and onListUpdated caches and redraws the list. Errors are
                                    // ignored.
                                    transactionCoordinator.askForImageTake(object : ReturnDelegate<OCVImage> {
                                        override fun receive(value: OCVImage) {
                                            item.imageFilePath = value.filePath.toString()
                                            onListUpdated()
                                        }

                                        override fun error(error: String) {
                                        }
                                    })
                            })

                    //  Call or email item (Check if email or phone number is not null
                    if (!item.phone.isNullOrEmpty()) {
                        // Call and Email are offered only when that field is non-empty, so the !!
                        // on the next use cannot meet null.
                        list.add(
                                DialogItem(
                                        "Call") { transactionCoordinator.call(item.phone!!) })
                    }
                    if (!item.email.isNullOrEmpty()) {
                        list.add(
                                DialogItem(
                                        "Email") { transactionCoordinator.email(item.email!!) })
                    }

                            // The contact is built from the item's fields at bind time. Later
                            // edits reach it when notifyDataSetChanged rebinds the row.
                            val contactEntry = ContactEntry()
                    contactEntry.title = item.name
                    //  Check if email or phone is not null
                    if(!item.title.isNullOrEmpty()) {
                        contactEntry.jobTitle = item.title
                    }
                    if (!item.phone.isNullOrEmpty()) {
                        contactEntry.phone = item.phone
                    }
                    if (!item.email.isNullOrEmpty()) {
                        contactEntry.email = item.email
                    }
                    if (!item.address.isNullOrEmpty()) {
                        contactEntry.address = item.address
                    }
                    //  Add Contact functionality
                    list.add(
                            DialogItem(
                                    "Add Contact") { transactionCoordinator.addContact(contactEntry) })
                    list.add(
                            DialogItem(
                                    "Share Contact") { transactionCoordinator.shareContact(contactEntry) })

                    //  Remove Entry functionality
                    list.add(
                            DialogItem(
                                    "Remove Entry") {
                                OCVDialog.createConfirmDeleteDialog(mAct, RemoveVendorReturnDelegate(this@VendorScannerFragment, item))
                            })
                    val listArray = list.toTypedArray()


                    //  Inflates Popup Card for each Vendor List item
                    holder.card!!.setOnClickListener {
                        // The popup title is the displayed name, followed by the action items
                        // collected above.
                        OCVDialog.createDialog(mAct, OCVArgs(SerialPair("title", holder.name!!.text.toString())), false, *listArray)
                    }
                }
            }

            //  Create Indexing for Alphabet fast scrolling
            private lateinit var mSectionPositions: ArrayList<Int>
            // Walks vendorItems, header rows included, and records the first index of each
            // distinct uppercase initial. Non-letters map to "#". For example,
            // ["#","2go","A","Acme","B","Best"] gives sections ["#","A","B"] at positions [0,2,4].
            // Every name must be non-empty, because name[0] is read.
            override fun getSections(): Array<String> {
                val sections = ArrayList<String>(30)
                mSectionPositions = ArrayList(30)

                for (i in 0 until vendorItems.size) {
                    val section = vendorItems[i].name[0].toString().uppercase(Locale.getDefault())
                    var sectionName: String = section
                    if(!vendorItems[i].name[0].isLetter()) { sectionName = "#" }

                    if (!sections.contains(sectionName)) {
                        sections.add(sectionName)
                        mSectionPositions.add(i)
                    }
                }
                return sections.toTypedArray()
            }
            override fun getPositionForSection(sectionIndex: Int): Int {
                // Uses the positions saved by the latest getSections call, so getSections must
                // have run first.
                return mSectionPositions[sectionIndex]
            }

            override fun getSectionForPosition(position: Int): Int {
                // Always reports section 0, whatever the position.
                return 0
            }

            // The caller has already lowercased str. This is a case-insensitive substring match
            // over six fields, where null optional fields count as no match through `?.` and `==
            // true`.
            override fun inFilter(item: VendorItem, str: String): Boolean {
                //  Matches name, title, address, phone, email or notes
                if(item.name.lowercase(Locale.ENGLISH).contains(str)) { return true }
                if(item.title?.lowercase(Locale.ENGLISH)?.contains(str) == true) { return true }
                if(item.address?.lowercase(Locale.ENGLISH)?.contains(str) == true) { return true }
                if(item.phone?.lowercase(Locale.ENGLISH)?.contains(str) == true) { return true }
                if(item.email?.lowercase(Locale.ENGLISH)?.contains(str) == true) { return true }
                if(item.notes?.lowercase(Locale.ENGLISH)?.contains(str) == true) { return true }
                return false
            }
        }

        // Each edit filters the adapter with the lowercased text.
        search.addTextChangedListener(object: QuickTextWatcher() {
            override fun onTextUpdated(text: String) {
                // text is the user entered input. This function is called when the text has been changed. We can just pass the string onto the adapter
                adapter.filter(text.lowercase(Locale.ENGLISH))

                // If the filter leaves no items, hide the list
                if (adapter.itemCount == 0 && !vendorItems.isEmpty()) {
                    // The list is hidden only when the filter removes everything from a non-empty
                    // list. An empty vendor list stays visible.
                    recyclerView.visibility = View.GONE
                } else {
                    recyclerView.visibility = View.VISIBLE

                }
            }
        })

        //  Sets custom typeface type for alphabet header
        recyclerView.setTypeface(Typeface.DEFAULT_BOLD)
        recyclerView.setIndexBarColor(R.color.gray)
        // The index letters are black on the dark theme and white otherwise.
        recyclerView.setIndexBarTextColor(if(mAct.useDarkTheme()) "#000000" else "#ffffff")
        // Pairs with mAct.startLoading() at the top of onViewInflated.
        mAct.stopLoading()
    }

    /**
     * Changes singleVendorFeed into a VendorItem Type
     */
    private fun vendorFeedCreator(singleVendorFeed: VendorScannerFeed) : VendorItem {
        // Builds a VendorItem from the scanned feed. A missing name throws JsonDataException,
        // which the scan callback catches.
        val vendor = VendorItem()
        vendor.name = singleVendorFeed.name ?: throw JsonDataException("Missing name")
        if(singleVendorFeed.jobTitle != null)   { vendor.title = singleVendorFeed.jobTitle }
        // A county takes precedence over the state. County "Lake" with state "OH" gives "Lake
        // county " with a trailing space. State "OH" alone gives "OH", and with neither the
        // address is "". The address is never null.
        vendor.address = (if(singleVendorFeed.county != null) "${singleVendorFeed.county} county " else singleVendorFeed.state ?: "")
        if(singleVendorFeed.workPhone != null)  { vendor.phone = singleVendorFeed.workPhone }
        if(singleVendorFeed.workEmail != null)  { vendor.email = singleVendorFeed.workEmail }
        return vendor
    }

    /**
     * Call this On successful updates
     */
    internal fun onListUpdated() {
        //update cache
        cacheVendors()
        // The cache is written before sorting, so the stored order may be unsorted. Loading sorts
        // it again on the next start.
        sortVendorList()
        getVendorItemsFromRawVendors()
        adapter.notifyDataSetChanged()
    }

    /**
     * Helper method to cache vendors in this fragment
     */
    private fun cacheVendors() {
        // Uses the same keys that onViewInflated passes to load.
        transactionCoordinator.cache("Vendor Scanner", "Vendors", rawVendors)
    }

    /**
     * Moves all non letters to the top, then sorts by name
     */
    private fun sortVendorList() {
        // Names starting with a non-letter sort before names starting with a letter. Within each
        // group, names are compared after uppercasing. For example, ["beta","2go","Alpha"] becomes
        // ["2go","Alpha","beta"].
        rawVendors.sortWith { item1, item2 ->
            if(!item1.name[0].isLetter() && item2.name[0].isLetter()) { -1 }
            else if(item1.name[0].isLetter() && !item2.name[0].isLetter()) { 1 }
            else { item1.name.uppercase(Locale.getDefault()).compareTo(item2.name.uppercase(Locale.getDefault())) }
        }
    }

    /**
     * method for getting a modified vendor list
     * Formats data to include headers for each alphabetic Letter
     */
    private fun getVendorItemsFromRawVendors() {
        // Rebuilds vendorItems and headerLetters from the sorted rawVendors, and expects names to
        // be non-empty.
        vendorItems.clear()
        headerLetters.clear()
        for((i, item) in rawVendors.withIndex()) {
            // A header is needed at the first entry, or wherever the initial changes, ignoring
            // case.
            if(i == 0 || rawVendors[i].name[0].toUpperCase() != rawVendors[i-1].name[0].toUpperCase()) {
                if(!item.name[0].isLetter()) {
                    // All non-letter initials share one "#" header at index 0. It is added only
                    // once even when the initials differ. Because the sort puts those names first,
                    // they follow it.
                    if(vendorItems.isEmpty() || vendorItems[0].name != "#") {
                        vendorItems.add(0, VendorItem("#", true))
                        headerLetters.add(0, "#")
                    }
                } else {
                    vendorItems.add(VendorItem(rawVendors[i].name[0].toString().uppercase(Locale.getDefault()), true))
                    headerLetters.add(rawVendors[i].name[0].toString().uppercase(Locale.getDefault()))
                }
            }
            // For example, ["2go","3M","Alpha","apex","Beta"] gives
            // ["#","2go","3M","A","Alpha","apex","B","Beta"]. "3M" adds no second "#", and "apex"
            // adds no header because 'a' uppercases to 'A'.
            vendorItems.add(item)
        }
    }

    /**
     * Moshi Method for adapting a json string into the vendor feed object
     */
    private fun getVendorFeed(str: String): VendorScannerFeed {
        // Builds a Moshi instance on each call, with the string-list adapter and Kotlin reflection
        // support, and parses the whole string as one VendorScannerFeed.
        return Moshi.Builder()
                .add(StringArrayListMoshiAdapter())
                .add(KotlinJsonAdapterFactory())
                .build()
                .adapter(VendorScannerFeed::class.java)
                .fromJson(str)!!
    }

    /**
     * A VendorItemHolder stores the views of a vendor row
     * This decreases the amount of view lookups
     */
    class VendorItemHolder(itemView: View) : BaseViewHolder(itemView) {
        /**
         * Each field is filled by bindViews and stays null when the inflated layout lacks that
         * view. onBind uses only name for header rows.
         */
        var name: AppCompatTextView? = null
        var title: AppCompatTextView? = null
        var address: AppCompatTextView? = null
        var phone: AppCompatTextView? = null
        var email: AppCompatTextView? = null
        var image: ImageView? = null
        var imageCard: CardView? = null
        var notes: AppCompatTextView? = null
        var card: CardView? = null

        override fun bindViews() {
            name = findViewById(R.id.vendor_item_name) as AppCompatTextView?
            title = findViewById(R.id.vendor_item_title) as AppCompatTextView?
            address = findViewById(R.id.vendor_item_address) as AppCompatTextView?
            phone = findViewById(R.id.vendor_item_phone) as AppCompatTextView?
            email = findViewById(R.id.vendor_item_email) as AppCompatTextView?
            image = findViewById(R.id.vendor_item_image) as ImageView?
            imageCard = findViewById(R.id.vendor_item_image_card) as CardView?
            notes = findViewById(R.id.vendor_item_note) as AppCompatTextView?
            card = findViewById(R.id.vendor_item) as CardView?
        }
    }

    /**
     * Each fragment gets the coordinator activity set directly, and its OCVArgs are stored as a
     * Serializable under "args" in the arguments bundle.
     */
    companion object {
        /**
         *  This is how a Fragment is instantiated in OCV, this allows module logic to
         *  remain local to the module
         *
         *  @return new instance of module fragment
         */

        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val vendorScannerFragment = VendorScannerFragment()
            vendorScannerFragment.setCoordinatorAct(activity)
            val bundle = Bundle().apply {
                putSerializable("args", args)
            }
            vendorScannerFragment.setArguments(bundle)
            return vendorScannerFragment
        }
    }

    /**
     * Overrides the base click hook with no action, because the buttons here use their own
     * listeners.
     */
    override fun onClick(v: View) {

    }
}
