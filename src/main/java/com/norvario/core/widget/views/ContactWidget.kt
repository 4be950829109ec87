/*
 * Shows one contact card in a fragment, driven by a JSON widget payload taken from the fragment
 * arguments. onViewInflated parses the payload with Moshi and overlays translated fields for
 * non-English languages. initializeMe then binds the views of one of two layouts and applies
 * optional colors before grabTheContactData downloads the contacts feed. A successful download is
 * flattened by postProcess, cached and passed to populateTheUI; a failed one falls back to the
 * cached file, and if that can't be read a retry snackbar is offered. The entry rendered is kept
 * in item so onClick can route icon taps to call, email, directions or link actions.
 */
package com.norvario.core.widget.views

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.error.OCVLog
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.ContactEntry
import com.norvario.core.models.ContactsFeed
import com.norvario.core.models.WidgetPayload
import com.norvario.core.parsers.ContactsController
import com.norvario.core.transactions.Delegate
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.OCVSnackbarPackage
import com.norvario.core.widget.models.ContactWidgetFeed
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.ObjectInputStream
import java.net.URLEncoder
import java.util.Vector

/**
 * onViewInflated starts the whole chain; the view maps and layout fields are set only once
 * initializeMe has picked a layout, which is why later code reaches them through safe calls.
 */
class ContactWidget : OCVFragment() {
    /**
     * Feed URL from the payload; grabTheContactData reads it with !!, and it also forms part of
     * the cache file name, so it must be set before the download starts.
     */
    private var feed: String? = null
    private val TAG = "ContactWidget - "

    /**
     * Keyed by "title", "jobTitle", "address", "email", "phone" and "website" in both layouts;
     * populateTheUI looks views up by these keys.
     */
    private var textViews: Map<String, TextView>? = null
    /**
     * Uses the same keys minus "title" and "jobTitle"; only layout1 adds an "image" card.
     */
    private var cardViews: Map<String, CardView>? = null
    /**
     * Icon views whose click listener is set only when the matching field is non-empty; onClick
     * matches taps against their ids.
     */
    private var imageViews: Map<String, ImageView>? = null

    private var mainBackground: LinearLayout? = null
    /**
     * At most one of layout1 and layout2 is bound, and populateTheUI checks which is non-null to
     * decide where the image goes.
     */
    private var layout1: ConstraintLayout? = null
    private var layout2: ConstraintLayout? = null
    private var roundImage: ImageView? = null
    private var backgroundImageCover: ConstraintLayout? = null
    private var backgroundImage: ImageView? = null

    private val transactionCoordinator = TransactionCoordinator.getInstance()

    /**
     * Set by populateTheUI before any icon listener is attached, so a tap always sees the loaded
     * contact.
     */
    private var item: ContactEntry? = null

    override fun onViewInflated() {
        val arguments = arguments
        // A missing or empty bundle leaves the views unbound and starts no download.
        if (arguments != null && !arguments.isEmpty()) {
            // The "payload" entry must be a JSON string; if it is absent, this cast throws.
            val payload = arguments["payload"] as String
            val activity = mAct as ManifestActivity
            val moshi =
                Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            // The result is viewed as WidgetPayload so the translation step can reach
            // translationObject, then cast back to ContactWidgetFeed below.
            val parsed = moshi.adapter(ContactWidgetFeed::class.java).fromJson(payload) as WidgetPayload

            // Translation code block
            val language = activity.languageCode
            // English content is used as-is; any other language is overlaid only when the payload
            // carries an entry for that code.
            if (language != "en" && parsed.translationObject != null && parsed.translationObject!!.containsKey(language)) {
                try {
                    val translationObject = parsed.translationObject?.get(language);
                    if (translationObject != null) {
                        // Copy the translated fields onto the payload by matching field names
                        val localProperties = translationObject::class.java.declaredFields
                        for (localProperty in localProperties) {
                            localProperty.isAccessible = true

                            // Get the translated value to copy onto the payload
                            val value = localProperty.get(translationObject)
                            // Nulls and empty strings are skipped, so missing translations keep
                            // the original text, and the "translation" field itself is never
                            // copied. Example: a translation with title "Kontakt" and email ""
                            // replaces only the title.
                            if (value != null && localProperty.name != "translation") {
                                if (value is String && value == "")
                                    continue
                                localProperty.set(parsed, value)
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e("Translation", e.message ?: "Error with translating features")
                }
            }
            val widgetPayload = parsed as ContactWidgetFeed
            feed = widgetPayload.url
            // Without a layout name, no views are bound and no download happens.
            if (widgetPayload.layout != null) {
                initializeMe(widgetPayload)
            } else {
                Log.d(
                    TAG,
                    "onViewInflated: feed.layout is null before initializeMe()"
                )
            }
        }
    }

    private fun initializeMe(payload: ContactWidgetFeed) {
        mainBackground = findViewById<View>(R.id.mainBackground) as LinearLayout?
        if (payload.layout == "layout1") {
            layout1 = findViewById<View>(R.id.layout1) as ConstraintLayout?
            textViews = mutableMapOf(
                    "title" to findViewById<View>(R.id.titleTV_A) as TextView,
                    "jobTitle" to findViewById<View>(R.id.jobTitleTV_A) as TextView,
                    "address" to findViewById<View>(R.id.addressTV_A) as TextView,
                    "email" to findViewById<View>(R.id.emailTV_A) as TextView,
                    "phone" to findViewById<View>(R.id.phoneTV_A) as TextView,
                    "website" to findViewById<View>(R.id.websiteTV_A) as TextView)
            cardViews = mutableMapOf(
                "phone" to findViewById<View>(R.id.phoneCardView_A) as CardView,
                "email" to findViewById<View>(R.id.emailCardView_A) as CardView,
                "address" to findViewById<View>(R.id.mapCardView_A) as CardView,
                "website" to findViewById<View>(R.id.websiteCardView_A) as CardView,
                "image" to findViewById<View>(R.id.roundedIVCardView) as CardView)
            imageViews = mutableMapOf(
                    "phone" to findViewById<View>(R.id.phoneIB_A) as ImageView,
                    "email" to findViewById<View>(R.id.emailIB_A) as ImageView,
                    "address" to findViewById<View>(R.id.addressIB_A) as ImageView,
                    "website" to findViewById<View>(R.id.websiteIB_A) as ImageView)
            roundImage = findViewById<View>(R.id.roundedIV) as ImageView?
            layout1?.visibility = View.VISIBLE
            // Each color is optional, and null or empty keeps the layout's default.
            // Color.parseColor accepts forms like "#RRGGBB" and throws IllegalArgumentException on
            // anything else, which is not caught here.
            var hex = payload.bgHex
            if (!hex.isNullOrEmpty()) {
                layout1?.setBackgroundColor(Color.parseColor(hex))
            }
            hex = payload.fontHex
            if (!hex.isNullOrEmpty()) {
                for (TV in textViews!!.values) {
                    TV.setTextColor(Color.parseColor(hex))
                }
            }
            hex = payload.iconBGHex
            if (!hex.isNullOrEmpty()) {
                // The icon background color goes on each icon view's background, while the iconHex
                // step below tints the drawable itself through a color filter.
                for (IV in imageViews!!.values) {
                    IV.setBackgroundColor(Color.parseColor(hex))
                }
            }
            hex = payload.iconHex
            if (!hex.isNullOrEmpty()) {
                for (IV in imageViews!!.values) {
                    IV.setColorFilter(Color.parseColor(hex))
                }
            }
        } else if (payload.layout == "layout2") {
            // Binds the same views as layout1 but with the _B ids. It uses a background image with
            // a cover in place of a round image, and has no "image" card.
            layout2 = findViewById<View>(R.id.layout2) as ConstraintLayout?
            backgroundImageCover = findViewById<View>(R.id.backgroundIVCover) as ConstraintLayout?
            textViews = mutableMapOf(
                    "title" to findViewById<View>(R.id.titleTV_B) as TextView,
                    "jobTitle" to findViewById<View>(R.id.jobTitleTV_B) as TextView,
                    "address" to findViewById<View>(R.id.addressTV_B) as TextView,
                    "email" to findViewById<View>(R.id.emailTV_B) as TextView,
                    "phone" to findViewById<View>(R.id.phoneTV_B) as TextView,
                    "website" to findViewById<View>(R.id.websiteTV_B) as TextView)
            cardViews = mutableMapOf(
                "phone" to findViewById<View>(R.id.phoneCardView_B) as CardView,
                "email" to findViewById<View>(R.id.emailCardView_B) as CardView,
                "address" to findViewById<View>(R.id.mapCardView_B) as CardView,
                "website" to findViewById<View>(R.id.websiteCardView_B) as CardView)
            imageViews = mutableMapOf(
                    "phone" to findViewById<View>(R.id.phoneIB_B) as ImageView,
                    "email" to findViewById<View>(R.id.emailIB_B) as ImageView,
                    "address" to findViewById<View>(R.id.mapIB_B) as ImageView,
                    "website" to findViewById<View>(R.id.websiteIB_B) as ImageView)
            backgroundImage = findViewById<View>(R.id.backgroundIV) as ImageView?
            layout2?.visibility = View.VISIBLE
            // Applies the same optional-color rules as layout1 to layout2.
            var hex = payload.bgHex
            if (!hex.isNullOrEmpty()) {
                layout2?.setBackgroundColor(Color.parseColor(hex))
            }
            hex = payload.fontHex
            if (!hex.isNullOrEmpty()) {
                for (TV in textViews!!.values) {
                    TV.setTextColor(Color.parseColor(hex))
                }
            }
            hex = payload.iconBGHex
            if (!hex.isNullOrEmpty()) {
                for (IV in imageViews!!.values) {
                    IV.setBackgroundColor(Color.parseColor(hex))
                }
            }
            hex = payload.iconHex
            if (!hex.isNullOrEmpty()) {
                for (IV in imageViews!!.values) {
                    IV.setColorFilter(Color.parseColor(hex))
                }
            }
        }
        // Runs after the views are bound, so either callback can fill them.
        grabTheContactData(payload)
    }

    /**
     * Taps are routed by comparing the view id with the icon ids in imageViews; the values acted
     * on come from item, not from the text views.
     */
    override fun onClick(v: View?) {
        if (v?.id == imageViews?.get("phone")?.id) {
            item?.phone?.let { transactionCoordinator.call(it) }
        } else if (v?.id == imageViews?.get("email")?.id) {
            item?.email?.let { transactionCoordinator.email(it) }
        } else if (v?.id == imageViews?.get("address")?.id) {
            // Unlike the other branches, the address is passed on even when it is null.
            transactionCoordinator.getDirections(item?.address)
        } else if (v?.id == imageViews?.get("website")?.id) {
            item?.website?.let { transactionCoordinator.openLink(it) }
        }
    }

    /**
     * Both the receive and error callbacks of the anonymous delegate end in populateTheUI, and
     * each retry runs the whole download again with the same payload.
     */
    private fun grabTheContactData(payload: ContactWidgetFeed) {
        val controller = ContactsController(mAct)
        controller.download(feed!!, object : ReturnDelegate<ContactsFeed> {
            override fun receive(value: ContactsFeed?) {
                if (value == null) {
                    // A null feed is handled as a failed download, through the error path below.
                    error("No Response")
                    return
                }
                // The processed list is shown and cached, in the form the error path below (and
                // the contacts screen) reads back under this key.
                val items = postProcess(value)
                transactionCoordinator.cache("contacts", feed, items)
                populateTheUI(items, payload)
            }

            override fun error(error: String) {
                try {
                    // The cache notice is shown before the read is tried, so it appears even when
                    // the read then fails.
                    mAct.showCacheMessage()
                    // Fall back to the cached copy; build the file name like the downloader did
                    val coordinator: TransactionCoordinator = transactionCoordinator
                    val packageName = coordinator.activity.packageName
                    val disc = "contacts"
                    // Example: package "p" and feed "a b" give "p_contacts_a+b", because
                    // URLEncoder turns a space into "+".
                    val fileName = packageName + "_" + URLEncoder.encode(disc, "UTF-8") + "_" + URLEncoder.encode(feed, "UTF-8")
                    val fis = coordinator.activity.openFileInput(fileName)
                    val ois = ObjectInputStream(fis)
                    // use closes the stream after reading. A missing file, or a stored object that
                    // is not a Vector, lands in the catch below.
                    val feed: Vector<ContactEntry> = ois.use { it.readObject() as Vector<ContactEntry> }
                    populateTheUI(feed, payload)
                    // Returning here skips the retry snackbar once the cached copy is shown.
                    return
                } catch (e: Exception) {
                    // Inside the delegate, feed is qualified to reach the outer field, because the
                    // local feed above exists only inside the try.
                    OCVLog.d("OCV - Caching Error", "Couldn't read cache for " + URLEncoder.encode("contacts") + "_" + URLEncoder.encode(this@ContactWidget.feed))
                }

                // No cached copy could be shown, so offer a retry
                mAct.displaySnackbar("There was an error loading the content. Would you like to retry?", OCVSnackbarPackage("Retry", Delegate {
                    // The retry repeats the download with the same payload and can end up back in
                    // this error path.
                    grabTheContactData(payload)
                }))
                OCVLog.e("OCV - Critical Error", error)
                Log.d(TAG, "build() - error: $error")
            }
        })
    }

    private fun populateTheUI(items: Vector<ContactEntry>, payload: ContactWidgetFeed) {
        // An empty list leaves the views as bound, with no listeners attached and item unchanged.
        if (items.isEmpty()) {
            return
        }
        // Only the first entry of the flattened list is shown; when the first group key is not
        // "default", this is the header entry postProcess built from that key.
        item = items[0]
        // A null title shows "<No Title>", while an empty one is shown as empty text.
        textViews?.get("title")?.text = if (item?.title != null) item?.title else "<No Title>"
        if (!item?.jobTitle.isNullOrEmpty()) {
            textViews?.get("jobTitle")?.visibility = View.VISIBLE
            textViews?.get("jobTitle")?.text = item?.jobTitle
        } else {
            textViews?.get("jobTitle")?.visibility = View.GONE
        }
        // Every contact field follows the same rule: a non-empty value shows its text and wires
        // its icon to onClick, while null or empty hides both the text and its card.
        if (!item?.phone.isNullOrEmpty()) {
            textViews?.get("phone")?.visibility = View.VISIBLE
            textViews?.get("phone")?.text = item?.phone
            imageViews?.get("phone")?.setOnClickListener(this)
        } else {
            textViews?.get("phone")?.visibility = View.GONE
            cardViews?.get("phone")?.visibility = View.GONE
        }
        if (!item?.email.isNullOrEmpty()) {
            textViews?.get("email")?.visibility = View.VISIBLE
            textViews?.get("email")?.text = item?.email
            imageViews?.get("email")?.setOnClickListener(this)
        } else {
            textViews?.get("email")?.visibility = View.GONE
            cardViews?.get("email")?.visibility = View.GONE
        }
        if (!item?.address.isNullOrEmpty()) {
            textViews?.get("address")?.visibility = View.VISIBLE
            textViews?.get("address")?.text = item?.address
            imageViews?.get("address")?.setOnClickListener(this)
        } else {
            textViews?.get("address")?.visibility = View.GONE
            cardViews?.get("address")?.visibility = View.GONE
        }
        if (!item?.website.isNullOrEmpty()) {
            textViews?.get("website")?.visibility = View.VISIBLE
            textViews?.get("website")?.text = item?.website
            imageViews?.get("website")?.setOnClickListener(this)
        } else {
            textViews?.get("website")?.visibility = View.GONE
            cardViews?.get("website")?.visibility = View.GONE
        }
        if (!item?.image.isNullOrEmpty()) {
            // A non-null layout1 means the layout1 branch ran, so roundImage was looked up there;
            // the !! throws if that id was missing.
            if (layout1 != null) {
                Glide.with(mAct)
                        .load(item!!.image)
                        .into(roundImage!!)
            } else if (layout2 != null) {
                Glide.with(mAct)
                        .load(item!!.image)
                        .into(backgroundImage!!)
                // When layout2 has an image, imageAlpha must be present or the !! throws. Its
                // value, converted with toFloat, sets the cover's opacity; for example, 0.4 makes
                // the cover 40% opaque over the photo.
                backgroundImageCover?.alpha = payload.imageAlpha!!.toFloat()
            }
        } else {
            // With no image, both possible image holders are hidden; the one belonging to the
            // other layout is null and skipped.
            cardViews?.get("image")?.visibility = View.GONE
            backgroundImage?.visibility = View.GONE
        }
    }

    /**
     * Flattens the grouped entries into one list in the map's key order, putting a header entry
     * made from the key before the contacts of every group except "default". Example: "default"
     * [a, b] followed by "Staff" [c] gives [a, b, header "Staff", c].
     */
    private fun postProcess(oldFeed: ContactsFeed): Vector<ContactEntry> {
        val entries = Vector<ContactEntry>()
        for (key in oldFeed.entries.keys) {
            if (key != "default") {
                val headerLabel = ContactEntry(key)
                entries.add(headerLabel)
            }
            val contacts = oldFeed.entries[key]
            // A key whose list is null still gets its header, just with no contacts after it.
            if (contacts != null) {
                for (contact in contacts) {
                    entries.add(contact)
                }
            }
        }
        return entries
    }

    /**
     * Holds the ids for both layout variants; initializeMe makes one of them visible.
     */
    override fun setLayoutID() {
        layoutID = R.layout.contact_widget_layout
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment = ContactWidget()
            fragment.coordinatorAct = activity
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.setArguments(bundle)
            return fragment
        }
    }
}
