/*
 * Shows a contacts feed in a RecyclerView as plain rows, bio rows or icon cards, with text search,
 * an optional letter-section fast scroller and an optional CSV export. build() downloads the feed,
 * flattens it with postProcess() and caches it, and in directory mode re-sorts it and inserts one
 * letter header per initial while filling sectionsMap and uniqueCharacters. bind() then creates a
 * ContactsAdapter over items and wires the search box to the adapter's filter. Each bound row gets
 * a click dialog that lists only the actions its contact has data for. If the download fails, the
 * cached list is shown instead, without letter sections.
 */
package com.norvario.core.features.contacts

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.util.Pair
import android.util.TypedValue
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SectionIndexer
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.QuickTextWatcher
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.base.recycler.BaseAdapter
import com.norvario.core.components.ContactIconView
import com.norvario.core.dialog.DialogItem
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.error.OCVLog
import com.norvario.core.models.ContactEntry
import com.norvario.core.models.ContactEntryType
import com.norvario.core.models.ContactsFeed
import com.norvario.core.parsers.ContactsController
import com.norvario.core.transactions.Delegate
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.OCVSnackbarPackage
import com.norvario.core.utility.OptionsMenuManager
import com.norvario.core.utility.SerialPair
import net.steamcrafted.materialiconlib.MaterialDrawableBuilder
import net.steamcrafted.materialiconlib.MaterialIconView
import net.steamcrafted.materialiconlib.MaterialMenuInflater
import xyz.danoz.recyclerviewfastscroller.sectionindicator.SectionIndicator
import xyz.danoz.recyclerviewfastscroller.sectionindicator.title.SectionTitleIndicator
import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller
import java.io.File
import java.io.FileWriter
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.Locale
import java.util.Vector
import kotlin.jvm.JvmStatic

/**
 * A fragment shell that generates contacts items in a recycler view.
 *
 * Can show the contacts as plain items, bio items or icon cards.
 *
 * Items are displayed through [ContactsAdapter].
 */
class ContactsFragment : OCVFragment() {

    /**
     * Looked up in onViewInflated(), so it is null before the view exists; later code unwraps it
     * with !!.
     */
    var recyclerView : RecyclerView? = null
    var fastScroller: VerticalRecyclerViewFastScroller? = null
    /**
     * Feed key read from the arguments; build() returns early when it is null, so nothing is
     * downloaded.
     */
    var feed: String? = null
    /**
     * Null until a download or cache load finishes; onViewInflated() binds this list directly when
     * it is already set, without fetching again.
     */
    var items: Vector<ContactEntry>? = null
    var search: EditText? = null
    /**
     * Set from the "iconCard" argument in build(); onBind() uses it to switch rows to the icon-row
     * and dialog-only display.
     */
    var iconCard = false
    var subtypes: ArrayList<String>? = null
    /**
     * Assigned only in build()'s directory branch, so getSections() throws an
     * uninitialized-property error if it is read before that branch has run.
     */
    lateinit var uniqueCharacters : Array<Any>
    /**
     * Maps a header's character ("#" or an uppercase letter) to its section index, which is the
     * number of headers inserted before it.
     */
    var sectionsMap: MutableMap<String, Int> = HashMap()
    /**
     * Compared with mAct.navBarColor in onViewInflated(); any other value is applied to the search
     * bar as its color.
     */
    val DEFAULT_VALUE = -0x36

    /**
     * Singleton that carries out the row actions (call, email, directions, links, add or share
     * contact) and stores and loads the cached feed.
     */
    private val transactionCoordinator : TransactionCoordinator = TransactionCoordinator.getInstance()

    /**
     * Adapter over items that picks a row layout, filters rows for search and answers
     * fast-scroller section queries from the fragment's sectionsMap and uniqueCharacters.
     */
    private inner class ContactsAdapter(context: Context?, recyclerView: RecyclerView?, items: Vector<ContactEntry>, layoutID: Int) :
        BaseAdapter<ContactsViewHolder, ContactEntry>(
            context,
            recyclerView,
            items,
            layoutID
        ), SectionIndexer {

        // bind() lowercases filter before it reaches this method, and each field is lowercased
        // here, so matching ignores case. Null fields never match.
        override fun inFilter(item : ContactEntry, filter: String?): Boolean {
            return when {
                // With the "searchableTitleOnly" subtype, only the title is searched, even when
                // another field would match.
                subtypes?.contains("searchableTitleOnly") == true -> item.title.lowercase(Locale.ENGLISH).contains(
                    filter as CharSequence
                )
                // The title is checked first; the remaining fields are only scanned when the title
                // fails to match.
                item.title.lowercase(Locale.ENGLISH).contains(filter as CharSequence) -> true
                else -> listOf(
                    item.jobTitle,
                    item.description,
                    item.address,
                    item.email,
                    item.phone,
                    item.secondary,
                    item.fax,
                    item.website
                ).any {
                    it?.lowercase(Locale.ENGLISH)?.contains(filter) == true
                }
            }
        }

        // View types come from getItemViewType(): 0 is a contact, 1 is a header, and any other
        // value yields no holder.
        override fun instantiateViewHolder(parent: ViewGroup, viewType: Int): ContactsViewHolder? {
            return when (viewType) {
                // The "bio" argument is checked before "iconCard", so a fragment with both flags
                // gets bio rows.
                0 -> when {
                    arguments.containsKey("bio") && (arguments.get("bio") as Boolean) -> ContactsViewHolder(
                        inflate(R.layout.contacts_bio_item, parent),
                        viewType
                    )
                    arguments.containsKey("iconCard") && (arguments.get("iconCard") as Boolean) -> ContactsViewHolder(
                        inflate(R.layout.contacts_iconcard_item, parent),
                        viewType
                    )
                    else -> ContactsViewHolder(
                        inflate(R.layout.contacts_item, parent),
                        viewType
                    )
                }
                1 -> ContactsViewHolder(
                    inflate(R.layout.contacts_header, parent),
                    viewType
                )
                else -> null
            }
        }

        // These numbers must stay in step with instantiateViewHolder() and the viewType checks in
        // onBind().
        override fun getItemViewType(position: Int): Int {
            return when (items[position].type) {
                ContactEntryType.ITEM -> 0
                ContactEntryType.HEADER -> 1
            }
        }


        override fun getSections(): Array<Any> {
            return uniqueCharacters
        }

        // Always answers 0, whatever the section index.
        override fun getPositionForSection(sectionIndex: Int): Int {
            return 0

        }

        // Finds the section by taking the first character of the title at position and looking it
        // up in sectionsMap. A character that is not a key, for example a lowercase initial or a
        // digit, falls back to section 0.
        override fun getSectionForPosition(position: Int): Int {
            var pos = position
            var nameKey = 0
            // Clamps an out-of-range position to the last row. For an empty list this gives -1,
            // which the size check below never indexes.
            if (pos >= items.size) pos = items.size - 1
            try {
                if (items.size != 0) {
                    val section = sectionsMap[items[pos].title[0].toString()]
                    if (section != null) nameKey = section
                }
            } catch (ex: Exception) {
                // Any lookup failure, such as an empty title, is logged and section 0 is returned.
                Log.e("Section not found", ex.toString())

            }

            return nameKey
        }

        // Fills one row. In directory mode header rows are restyled. Contact rows show or hide
        // each field according to the subtypes flags, and the row's click listener opens a dialog
        // whose actions are counted into item_count and then filled in the same order.
        @SuppressLint("SetTextI18n")
        override fun onBind(holder: ContactsViewHolder?, item: ContactEntry, position: Int) {
            // Header styling only changes in directory mode; other modes keep the header layout's
            // own look.
            if (this.getItemViewType(position) == 1) {
                if ((arguments.get("directory") as Boolean)) {
                    val header = holder!!.itemView.findViewById<View>(R.id.contacts_header)
                    header.setBackgroundColor(resources.getColor(R.color.transparent))

                    val title_text = holder.itemView.findViewById<View>(R.id.contact_title) as AppCompatTextView
                    title_text.setTextColor(resources.getColor(R.color.gray))

                    val title_obj = holder.itemView.findViewById<View>(R.id.contact_title)
                    title_obj.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                }
            }
            // Holders are recycled, so the icon row is cleared before buildIcons() fills it again;
            // otherwise icons from an earlier contact would pile up.
            if (this.getItemViewType(position) == 0) {
                if (iconCard) {
                    holder!!.icons!!.removeAllViews()
                    buildIcons(holder, item)
                }
            }
            holder!!.title!!.text = item.title
            try {
                // This try covers all of the binding below; an exception skips the remaining steps
                // for this row and is only logged.
                if (!mAct.isNullOrEmpty(item.jobTitle)) {

                    // The "hideJobTitle" check also applies in icon-card mode, unlike the other
                    // fields.
                    if (!subtypes!!.contains("hideJobTitle")) {
                        holder.jobTitle!!.text = item.jobTitle
                        holder.jobTitle!!.visibility = View.VISIBLE
                    } else holder.jobTitle!!.visibility = View.GONE
                } else holder.jobTitle!!.visibility = View.GONE

                // Each flag records whether a dialog action will be added for its field. The flags
                // are read later, when the action array is filled.
                var description_detected = 0
                var address_detected = 0
                var email_detected = 0
                var phone_detected = 0
                var website_detected = 0
                var image_detected = 0

                // Starts at 2 for the "Add Contact" and "Share Contact" actions that every row
                // gets.
                var item_count = 2
                // Text views are hidden explicitly whenever a field is empty, so a recycled holder
                // does not keep the previous contact's text. In icon-card mode the text views are
                // left as they are.
                if (!mAct.isNullOrEmpty(item.description)) {
                    description_detected = 1
                    // A description only becomes a dialog action ("View Details") in icon-card
                    // mode; this assignment runs before any other increment, so setting the count
                    // to 3 here is the same as adding 1.
                    if (iconCard) {
                        item_count = 3
                    } else if (!subtypes!!.contains("hideDescription")) {
                        holder.description!!.text = item.description
                        holder.description!!.visibility = View.VISIBLE
                    } else holder.description!!.visibility = View.GONE
                } else if (!iconCard) holder.description!!.visibility = View.GONE
                if (!mAct.isNullOrEmpty(item.address)) {
                    item_count++
                    address_detected = 1
                    if (iconCard) {
                    } else if (!subtypes!!.contains("hideAddress")) {
                        holder.address!!.text = item.address
                        holder.address!!.visibility = View.VISIBLE
                    } else holder.address!!.visibility = View.GONE
                } else if (!iconCard) holder.address!!.visibility = View.GONE
                if (!mAct.isNullOrEmpty(item.email)) {
                    email_detected = 1
                    item_count++
                    if (iconCard) {

                    } else if (!subtypes!!.contains("hideEmail")) {
                        holder.email!!.text = item.email
                        holder.email!!.visibility = View.VISIBLE
                    } else holder.email!!.visibility = View.GONE
                } else if (!iconCard) holder.email!!.visibility = View.GONE
                // Example count: a contact with an image, an address and a phone, with
                // forceContactTextOption on, gives 2 + 1 (image) + 1 (address) + 1 (phone) + 1
                // (text) = 6 actions.
                if (!mAct.isNullOrEmpty(item.phone)) {
                    item_count++
                    phone_detected = 1
                    // the text option below takes a dialog slot of its own
                    if (resources.getBoolean(R.bool.forceContactTextOption)) item_count++

                    if (iconCard) {
                    } else if (!subtypes!!.contains("hidePhone")) {
                        holder.phone!!.text = item.phone
                        holder.phone!!.visibility = View.VISIBLE
                    } else holder.phone!!.visibility = View.GONE
                } else if (!iconCard) holder.phone!!.visibility = View.GONE
                // The fax is displayed but never counted, because no dialog action exists for it.
                if (!mAct.isNullOrEmpty(item.fax)) {
                    val faxString = "Fax: " + item.fax
                    if (iconCard) {

                    } else if (!subtypes!!.contains("hideFax")) {
                        holder.fax!!.text = faxString
                        holder.fax!!.visibility = View.VISIBLE
                    } else holder.fax!!.visibility = View.GONE
                } else if (!iconCard) holder.fax!!.visibility = View.GONE
                if (!mAct.isNullOrEmpty(item.website)) {
                    item_count++
                    website_detected = 1
                    if (iconCard) {

                    } else if (!subtypes!!.contains("hideWebsite")) {
                        // When the boolean resource is set, the label reads "Website" instead of
                        // the URL; the "Visit Website" action still opens item.website.
                        holder.website!!.text =
                            if (resources.getBoolean(R.bool.obfuscateContactWebsiteName)){
                                "Website"
                            }else{
                                item.website
                            }
                        holder.website!!.visibility = View.VISIBLE
                    } else holder.website!!.visibility = View.GONE
                } else if (!iconCard) holder.website!!.visibility =
                    View.GONE
                // The "noImages" subtype suppresses images even when the contact has one.
                if (!subtypes!!.contains("noImages") && item.image != null) {
                    item_count++
                    image_detected = 1
                    // The scale type comes from the subtypes; see scaleType below.
                    holder.image!!.scaleType = scaleType
                    val glide : RequestBuilder<Drawable?> =
                        Glide.with(this@ContactsFragment)
                            .load(item.image)
                    glide.into(holder.image!!)

                    holder.image!!.clipToOutline = true
                    holder.itemView.findViewById<View>(R.id.circle_contact_bg).visibility = View.VISIBLE
                } else {
                    // Clearing the Glide request stops a recycled holder from showing, or later
                    // receiving, the previous contact's image.
                    Glide.with(this@ContactsFragment).clear(holder.image!!)
                    if (!iconCard) { holder.itemView.findViewById<View>(R.id.circle_contact_bg).visibility =
                        View.GONE
                    }
                }

                // Sized to item_count and filled in a fixed order: image, directions, email, call,
                // text, website, details, add, share. A new action must also raise item_count
                // above; otherwise the write past the end throws and the catch below ends the bind
                // before the click listener is set.
                val items = arrayOfNulls<DialogItem?>(item_count)
                var item_loc = 0
                if (image_detected != 0) {
                    items[item_loc++] = DialogItem(
                        "View Image",
                        {OCVDialog.createImageDialog(mAct, item.image)},
                        MaterialDrawableBuilder.with(mAct)
                            .setIcon(MaterialDrawableBuilder.IconValue.IMAGE)
                            .setColor(Color.BLACK)
                            .build()
                    )
                }
                if (address_detected != 0) {
                    items[item_loc++] = DialogItem(
                        "Get Directions",
                        {transactionCoordinator.getDirections( item.address)},
                        MaterialDrawableBuilder.with(mAct)
                            .setIcon(MaterialDrawableBuilder.IconValue.GOOGLE_MAPS)
                            .setColor(Color.BLACK)
                            .build()
                    )
                }
                if (email_detected != 0) {
                    items[item_loc++] = DialogItem(
                        "Email",
                        {transactionCoordinator.email( item.email!!)},
                        MaterialDrawableBuilder.with(mAct)
                            .setIcon(MaterialDrawableBuilder.IconValue.EMAIL)
                            .setColor(Color.BLACK)
                            .build()
                    )
                }
                if (phone_detected != 0) {
                    items[item_loc++] = DialogItem(
                        "Call",
                        {transactionCoordinator.call( item.phone!!)},
                        MaterialDrawableBuilder.with(mAct)
                            .setIcon(MaterialDrawableBuilder.IconValue.PHONE_CLASSIC)
                            .setColor(Color.BLACK)
                            .build()
                    )
                    // Mirrors the extra slot added to item_count when the phone was counted.
                    if (resources.getBoolean(R.bool.forceContactTextOption)) {
                        items[item_loc++] = DialogItem(
                            "Text",
                            {transactionCoordinator.sendTextMessage(
                                    "",
                                    ArrayList(listOf(item.phone!!))
                                )},
                            MaterialDrawableBuilder.with(mAct)
                                .setIcon(MaterialDrawableBuilder.IconValue.MESSAGE)
                                .setColor(Color.BLACK)
                                .build()
                        )
                    }
                }
                if (website_detected != 0) {
                    items[item_loc++] = DialogItem(
                        "Visit Website",
                        {transactionCoordinator.openLink(item.website!!)},
                        MaterialDrawableBuilder.with(mAct)
                            .setIcon(MaterialDrawableBuilder.IconValue.WEB)
                            .setColor(Color.BLACK)
                            .build()
                    )
                }
                // Description details only appear as an action for icon cards, where the
                // description text view is not filled.
                if (description_detected != 0 && iconCard) {
                    items[item_loc++] = DialogItem(
                        "View Details",
                        {OCVDialog.createAlertDialog(mAct, "View Details", item.description)},
                        MaterialDrawableBuilder.with(mAct)
                            .setIcon(MaterialDrawableBuilder.IconValue.DOTS_HORIZONTAL)
                            .setColor(Color.BLACK)
                            .build()
                    )
                }
                // These last two actions always take the final two slots that item_count started
                // with.
                items[item_loc++] = DialogItem(
                    "Add Contact",
                    {transactionCoordinator.addContact(item)},
                    MaterialDrawableBuilder.with(mAct)
                        .setIcon(MaterialDrawableBuilder.IconValue.CONTENT_SAVE)
                        .setColor(Color.BLACK)
                        .build()
                )
                items[item_loc++] = DialogItem(
                    "Share Contact",
                    {transactionCoordinator.shareContact(item)},
                    MaterialDrawableBuilder.with(mAct)
                        .setIcon(MaterialDrawableBuilder.IconValue.SHARE_VARIANT)
                        .setColor(Color.BLACK)
                        .build()
                )
                // Captures this bind's action array, so each click reflects the contact currently
                // bound to the holder.
                holder.itemView.setOnClickListener {
                    OCVDialog.createDialog(mAct,
                        OCVArgs(SerialPair("title", item.title)),
                        *items)
                }
            } catch (ex: Exception) {
                // Every bind failure, including those from buildIcons(), ends up here with only
                // this generic log line.
                OCVLog.d("OCV - Generic Bind Error", "Error binding data")
            }
        }
    }

    /**
     * Runs when the layout is inflated. It wires the fast scroller to the list, reads the
     * subtypes, and either builds items or binds the ones already held.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onViewInflated() {
        recyclerView = findViewById(R.id.contacts_recycler)

        fastScroller = findViewById(R.id.fast_scroller)
        val scrollTitleIndicator: SectionTitleIndicator<*>? =
            findViewById(R.id.fast_scroller_section_title_indicator)

        // The fast scroller and the list are linked both ways: the scroller gets the list, and the
        // list reports its scroll events to the scroller's listener.
        fastScroller!!.setRecyclerView(recyclerView)
        recyclerView!!.setOnScrollListener(fastScroller!!.onScrollListener)

        fastScroller!!.setSectionIndicator(scrollTitleIndicator as SectionIndicator<*>?)

        // A "subtypes" argument of the wrong type becomes an empty list, so the later contains()
        // checks simply find nothing.
        subtypes = try {
            this.arguments.get("subtypes") as ArrayList<String>?
        } catch (e: ClassCastException) {
            ArrayList()
        }

        val contactsLM: RecyclerView.LayoutManager = LinearLayoutManager(mAct)
        recyclerView!!.layoutManager = contactsLM
        search = findViewById(R.id.search)
        // feed must be set before build() runs, because build() returns early when it is null.
        feed = this.arguments.get("feed") as String?
        if (items == null) {
            build()
        } else {
            bind()
        }

        // When navBarColor matches DEFAULT_VALUE, the bar takes the app background color from the
        // activity instead.
        val bar = findViewById<LinearLayout>(R.id.searchBar)
        if (mAct.navBarColor != DEFAULT_VALUE) {
            bar.setBackgroundColor(mAct.navBarColor)
        } else {
            mAct.updateBGToAppColor(bar)
        }
        // The options menu, and with it the CSV export, only exists with the "csvExport" subtype.
        if (subtypes!!.contains("csvExport")) {
            setHasOptionsMenu(true)
        }
    }

    /**
     * Adds a single save item that writes the loaded contacts, without header rows, to a CSV file
     * and opens a share chooser for it.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        //COLOR FOREGROUND ICON COLOR
        val typedValue = TypedValue()
        // Resolves the theme's foregroundColor attribute so the menu icon is tinted to match.
        mAct.theme.resolveAttribute(R.attr.foregroundColor, typedValue, true)
        val color = typedValue.data

        MaterialMenuInflater
            .with(context)
            .setDefaultColor(color)
            .inflate(R.menu.menu_save, menu)

        val saveItem = menu.findItem(R.id.menu_save)
        saveItem.title = "Save contacts as CSV"

        // Export runs on the menu click and reads items as they are at that moment. Headers are
        // removed from a copy, so items itself stays intact for the list.
        OptionsMenuManager.createMenuOptionItem(menu.findItem(R.id.menu_save)) {
            try {
                //remove headers
                val contactEntries: MutableList<ContactEntry> =
                    items!!.toMutableList()  //Contacts items list
                for (entry in items!!) {
                    if (entry.type == ContactEntryType.HEADER) {
                        contactEntries.remove(entry)
                    }
                }
                // Writes into the app-specific Documents folder on external storage. The fixed
                // file name means each export overwrites the last one.
                val directory = requireContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                val filePath = directory!!.absolutePath + File.separator + "Exported_Contacts.csv"

                val csvFile = File(filePath)
                val writer = FileWriter(csvFile)
                // The column order of this header row must match what ContactEntry.toStringCSV()
                // writes for each entry.
                writer.append("Title,Job Title,Email,Phone,Fax,Address,Website,Description\n")

                for (entry in contactEntries) {
                    writer.append("${entry.toStringCSV()}\n")
                }

                writer.flush()
                writer.close()
                // The authority "<package>.provider" must match a FileProvider declared for the
                // app; the returned content URI is what other apps receive instead of a file path.
                val uri = FileProvider.getUriForFile(
                    mAct,
                    "${mAct.packageName}.provider",
                    csvFile
                )

                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/csv"
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                intent.putExtra(Intent.EXTRA_SUBJECT, "Exported Contacts CSV")
                // Grants the chosen receiving app read access to the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(Intent.createChooser(intent, "Share File"))
            } catch (e: Exception) {
                throw e
            }
        }
    }

    override fun setLayoutID() {
        layoutID = R.layout.contacts_frag
    }

    override fun onClick(v: View?) {
    }

    /**
     * The first matching subtype wins, in the order fit, stretch, center; with none of them images
     * are center-cropped.
     */
    private val scaleType: ImageView.ScaleType
        get() = when {
            subtypes!!.contains("imageFit") -> ImageView.ScaleType.FIT_CENTER
            subtypes!!.contains("imageStretch") -> ImageView.ScaleType.FIT_XY
            subtypes!!.contains("imageCenter") -> ImageView.ScaleType.CENTER
            else -> ImageView.ScaleType.CENTER_CROP
        }

    /**
     * Builds one round icon for the icon-card row. Width 0, height 0 and weight 1 let the parent
     * LinearLayout give each icon an equal share; margins of 5 and padding of 6 go through
     * mAct.getDP().
     */
    private fun generateImageView(resID: Int): ContactIconView {
        val iconView = ContactIconView(mAct)
        iconView.setImageResource(resID)
        iconView.setBackgroundResource(R.drawable.circle_dark_bg)
        val params = LinearLayout.LayoutParams(
            0,
            0, 1f
        )
        params.setMargins(
            mAct.getDP(5), 0,
            mAct.getDP(5), 0
        )
        iconView.layoutParams = params // Set the layout parameters for the icon

        iconView.setPadding(
            mAct.getDP(6), mAct.getDP(6),
            mAct.getDP(6), mAct.getDP(6)
        )
        return iconView
    }

    /**
     * Adds five icons in a fixed order (phone, email, website, directions, description). Icons for
     * present fields are added first and filled with primaryColor, and icons for empty fields come
     * after them as invisible placeholders. The row therefore keeps five equal slots with the
     * visible icons packed to the front.
     */
    @SuppressLint("ResourceType")
    private fun buildIcons(holder: ContactsViewHolder?, item: ContactEntry) {
        //create a bunch of icons and then display them in the cards
        val iconsList: MutableList<ContactIconView?> = ArrayList()
        val invisIconsList: MutableList<ContactIconView?> = ArrayList()
        val resIDs: MutableList<Pair<String?, Int>> = ArrayList()
        resIDs.add(Pair(item.phone, R.drawable.singlecontactphone))
        resIDs.add(Pair(item.email, R.drawable.singlecontactemail))
        resIDs.add(Pair(item.website, R.drawable.singlecontactwebsite))
        resIDs.add(Pair(item.address, R.drawable.singlecontactdirections))
        resIDs.add(Pair(item.description, R.drawable.other1))

        for (pair in resIDs) {
            val i: ContactIconView =
                if (!mAct.isNullOrEmpty(pair.first)) generateImageView(pair.second) else generateImageView(
                    pair.second
                )
            if (!mAct.isNullOrEmpty(pair.first)) {
                // Color.parseColor throws on a missing or malformed primaryColor argument; the
                // exception reaches onBind()'s catch.
                val primary = Color.parseColor(arguments.get("primaryColor") as String?)
                (i.background as GradientDrawable).setColor(primary)
                i.imageTintList = ColorStateList.valueOf(Color.WHITE)
                iconsList.add(i)
            } else {
                // INVISIBLE rather than GONE, so the placeholder still takes its weighted slot.
                i.visibility = View.INVISIBLE
                invisIconsList.add(i)
            }
        }
        for (i in iconsList) {
            holder!!.icons!!.addView(i as View)
        }
        for (i in invisIconsList) {
            holder!!.icons!!.addView(i as View)
        }
    }

    /**
     * When the "911popup" argument is true, shows an emergency alert whose confirm button calls
     * 911 through transactionCoordinator.
     */
    private fun handle911Popup() {
        if (this.arguments.containsKey("911popup")) {
            if (this.arguments.get("911popup") as Boolean) {
                // If another dialog is open, the alert waits until that dialog is dismissed, so
                // the two do not stack. Setting this listener replaces any dismiss listener that
                // dialog already had.
                if (OCVDialog.currentDialog != null && OCVDialog.currentDialog.isShowing) {
                    OCVDialog.currentDialog.setOnDismissListener {
                        OCVDialog.createAlertDialog(
                            mAct,
                            "In case of an emergency please call 911.",
                            "Call 911",
                            "Close"
                        ) {
                            transactionCoordinator.call("911")
                        }
                    }
                } else
                    OCVDialog.createAlertDialog(
                        mAct,
                        "In case of an emergency please call 911.",
                        "Call 911",
                        "Close"
                    ) {
                        transactionCoordinator.call("911")
                    }
            }
        }
    }

    /**
     * Shows the loading state, downloads the feed and hands the result to receive() or error().
     * Both paths end in bind(), which stops the loading state.
     */
    fun build() {
        mAct.startLoading()
        handle911Popup()
        // iconCard is set here, before any row is bound, because onBind() reads it for every row.
        iconCard = if (this.arguments.containsKey("iconCard")) {
            this.arguments.get("iconCard") as Boolean
        } else false
        if (feed == null) return
        val controller = ContactsController(mAct)
        controller.download(feed!!, object : ReturnDelegate<ContactsFeed> {
            override fun receive(value: ContactsFeed?) {
                // A null feed is handled like a failed download, falling back to the cache.
                if (value == null) {
                    error("No Response")
                    return
                }
                // postProcess() drops empty titles, so every later title[0] access has a character
                // to read.
                items = postProcess(value)
                // The cache stores the feed-ordered list with its feed headers, before the
                // directory re-sort below, so the cache path never has letter sections.
                transactionCoordinator.cache("contacts", feed, items)
                // Directory mode throws away the feed's own headers and inserts one header per
                // initial, recording each header's section index in sectionsMap.
                val dir = arguments.get("directory") as Boolean
                if (dir){
                    // drop the headers, sort and rebuild the list with letter headers
                    val contactEntries: MutableList<ContactEntry> =
                        items!!.toMutableList()  //Contacts items list
                    for (entry in items!!) {
                        if (entry.type == ContactEntryType.HEADER) {
                            contactEntries.remove(entry)
                        }
                    }
                    // Headers are added for each initial the first time it is seen in this sorted
                    // order, so ContactsComparator decides where each header lands.
                    Collections.sort(contactEntries, ContactsComparator())

                    // Holds the header labels in insertion order; their positions match the
                    // section indices stored in sectionsMap.
                    val headers = ArrayList<String>()

                    //set up for characters seen
                    val charactersSeen = BooleanArray(27)

                    // Counts the headers inserted so far. This count is both the offset of the
                    // current entry inside items and the section index of the next header.
                    var headerAdded = 0
                    // items is rebuilt from the sorted entries, and headers are then inserted into
                    // it while contactEntries is walked.
                    items = Vector(contactEntries)

                    // Example: sorted [Adam, Amy, Bob]. Adam (index 0, headerAdded 0) gets "A"
                    // inserted at 0. Amy adds nothing. Bob (index 2, headerAdded 1) gets "B"
                    // inserted at 3, giving [A, Adam, Amy, B, Bob], with A mapped to section 0 and
                    // B to section 1.
                    var index = 0
                    for (x in contactEntries) {

                            //start handling # logic
                        if (x.title.uppercase(Locale.ENGLISH)[0] !in 'A'..'Z') {
                            // Every title whose uppercased first character is not A to Z shares
                            // the single "#" section.
                            if (!charactersSeen[0]) {
                                val contactEntry = ContactEntry("#")
                                // index + headerAdded is the current entry's position in items, so
                                // the header is placed directly in front of it.
                                items!!.add(index + headerAdded, contactEntry)

                                headers.add("#")
                                sectionsMap["#"] = headerAdded
                                headerAdded += 1
                                charactersSeen[0] = true
                            }
                        } else {
                            // Maps an uppercase letter to its slot by subtracting 64, so 'A' (65)
                            // lands on 1 and 'Z' (90) on 26, leaving slot 0 for "#". Characters
                            // that uppercase to a code outside 65..90 are grouped under "#" by the
                            // branch above, so the slot always stays within range.
                            if (!charactersSeen[x.title.uppercase(Locale.ENGLISH)[0].code - 64]) {
                                val contactEntry =
                                    ContactEntry("" + x.title.uppercase(Locale.ENGLISH)[0])
                                items!!.add(index + headerAdded, contactEntry)

                                headers.add(x.title.uppercase(Locale.ENGLISH).substring(0, 1))
                                sectionsMap[x.title.uppercase(Locale.ENGLISH)
                                    .substring(0, 1)] = headerAdded
                                headerAdded += 1
                                charactersSeen[x.title.uppercase(Locale.ENGLISH)[0].code - 64] = true
                            }
                        }
                        index++
                    }
                    // These become the section labels that getSections() returns to the fast
                    // scroller.
                    uniqueCharacters = headers.toTypedArray<Any>()
                }


                bind()
            }

            // Falls back to the cached list. If nothing usable is cached, a snackbar offers a
            // retry that runs build() again.
            override fun error(errorMessage: String?) {
                // if error, grab the cached version
                try {
                    // Loads what receive() cached under the same "contacts" key and feed.
                    items = transactionCoordinator.load<Vector<ContactEntry>>(
                        "contacts",
                        feed
                    )
                    // Dropping empty titles keeps the same rule postProcess() applies to fresh
                    // data.
                    items!!.removeIf { it.title.isNullOrEmpty() }
                    mAct.showCacheMessage()
                    bind()
                    // The cached list has no letter sections, so the section scroller is hidden.
                    fastScroller!!.visibility = View.GONE
                } catch (e: Exception) {
                    mAct.displaySnackbar(
                        "There was an error loading the content. Would you like to retry?",
                        OCVSnackbarPackage("Retry", Delegate { build() })
                    )
                    OCVLog.e("OCV - Critical Error", errorMessage)
                }
            }
        })
    }

    /**
     * Builds the adapter for the current mode, hooks up search and hides the search bar or fast
     * scroller when the arguments turn them off. Each call adds a new text watcher to the search
     * field.
     */
    fun bind() {
        mAct.stopLoading()
        val cAdapter: ContactsAdapter
        // Same mode priority as instantiateViewHolder(): bio first, then iconCard, then plain
        // rows.
        if (this.arguments.containsKey("bio") && (this.arguments.get("bio")) as Boolean) {
            cAdapter = ContactsAdapter(
                mAct,
                recyclerView,
                items!!,
                R.layout.contacts_bio_item
            )
            search!!.addTextChangedListener(object : QuickTextWatcher() {
                override fun onTextUpdated(text: String) {
                    // The query is lowercased here, and inFilter() relies on that to match
                    // case-insensitively.
                    cAdapter.filter(text.lowercase(Locale.ENGLISH))
                    val emptyText = findViewById<TextView>(R.id.empty_search_placeholder)
                    // When the filter leaves no rows, the list is swapped for the empty-search
                    // placeholder, and it swaps back when rows return.
                    if (cAdapter.itemCount == 0) {
                        recyclerView!!.visibility = View.GONE
                        emptyText.visibility = View.VISIBLE
                    } else {
                        recyclerView!!.visibility = View.VISIBLE
                        emptyText.visibility = View.GONE
                    }
                }
            })
        } else if (this.arguments.containsKey("iconCard") && (this.arguments.get("iconCard")) as Boolean) {
            cAdapter = ContactsAdapter(
                mAct,
                recyclerView,
                items!!,
                R.layout.contacts_iconcard_item
            )
            search!!.addTextChangedListener(object : QuickTextWatcher() {
                override fun onTextUpdated(text: String) {
                    cAdapter.filter(text.lowercase(Locale.ENGLISH))
                    val emptyText = findViewById<TextView>(R.id.empty_search_placeholder)
                    if (cAdapter.itemCount == 0) {
                        recyclerView!!.visibility = View.GONE
                        emptyText.visibility = View.VISIBLE
                    } else {
                        recyclerView!!.visibility = View.VISIBLE
                        emptyText.visibility = View.GONE
                    }
                }
            })
        } else {
            cAdapter = ContactsAdapter(
                mAct,
                recyclerView,
                items!!,
                R.layout.contacts_item
            )
            search!!.addTextChangedListener(object : QuickTextWatcher() {
                override fun onTextUpdated(text: String) {
                    cAdapter.filter(text.lowercase(Locale.ENGLISH))
                    val emptyText = findViewById<TextView>(R.id.empty_search_placeholder)
                    if (cAdapter.itemCount == 0) {
                        recyclerView!!.visibility = View.GONE
                        emptyText.visibility = View.VISIBLE
                    } else {
                        recyclerView!!.visibility = View.VISIBLE
                        emptyText.visibility = View.GONE
                    }
                }
            })
        }
        // The "hasSearch" and "directory" arguments are cast straight to Boolean, so both must be
        // present.
        if (!(this.arguments.get("hasSearch") as Boolean)) {
            search!!.visibility = View.GONE
            findViewById<MaterialIconView>(R.id.searchIcon)!!.visibility = View.GONE
            findViewById<View>(R.id.searchBar)!!.visibility = View.GONE
        }
        // Outside directory mode no letter sections are built, so the fast scroller is hidden.
        if (!(this.arguments.get("directory") as Boolean)) {
            fastScroller!!.visibility = View.GONE
        }
    }

    /**
     * Flattens the feed into one list: headers come in oldFeed.headers order, each followed by its
     * entries. A header named "default" adds its entries without a header row, and a header with
     * no entry list is skipped.
     */
    private fun postProcess(oldFeed: ContactsFeed): Vector<ContactEntry> {
        val newContactEntries = Vector<ContactEntry>()
        for (header in oldFeed.headers) {
            val contactEntries = oldFeed.entries[header]
            if (contactEntries != null) {
                if (header != "default") {
                    val headerEntry = ContactEntry(header)
                    newContactEntries.add(headerEntry)
                }
                for (entry in contactEntries) {
                    newContactEntries.add(entry)
                }
            }
        }
        // Removes every entry with a null or empty title, including header rows built from an
        // empty name; later code indexes title[0] without checking.
        newContactEntries.removeIf { i: ContactEntry ->
            i.title.isNullOrEmpty()
        }
        return newContactEntries
    }

    /**
     * Factory that attaches the coordinator activity and stores the OCVArgs in the fragment's
     * Bundle.
     */
    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment: BaseFragment = ContactsFragment()
            fragment.setCoordinatorAct(activity)
            val b1 = Bundle()
            // Stored with putSerializable under "args", so OCVArgs must be Serializable for the
            // fragment's state to be saved.
            b1.putSerializable("args", args)
            fragment.setArguments(b1)
            return fragment
        }
    }
}
