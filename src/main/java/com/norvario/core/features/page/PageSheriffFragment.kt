/*
 * Shows one page item as a name line, a county line, an optional image and an HTML body, with a
 * share action and, when a form id is given, a form-submission action. The item comes from saved
 * state, from the arguments, or is fetched in build() through PageController for a feed or
 * AboutParser for the about page. If the fetch fails, build() reads a serialized OCVItem from the
 * app's private files instead. bind() caches the item, splits its description into name, county
 * and body, and fills the views. startLoading in build() is ended by finishLoading in bind() or by
 * showError popping the fragment.
 */
package com.norvario.core.features.page

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.TypedValue
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import com.bumptech.glide.Glide
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.error.OCVLog
import com.norvario.core.features.form.FormFragment
import com.norvario.core.models.BlogItem
import com.norvario.core.models.OCVItem
import com.norvario.core.parsers.AboutParser
import com.norvario.core.parsers.PageController
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.OptionsMenuManager
import com.norvario.core.utility.SerialPair
import java.io.ObjectInputStream
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Vector
import net.steamcrafted.materialiconlib.MaterialMenuInflater

class PageSheriffFragment : OCVFragment() {
    var date: AppCompatTextView? = null
    var title: AppCompatTextView? = null
    var county: AppCompatTextView? = null
    var description: WebView? = null
    var imageView: ImageView? = null
    var left: View? = null
    var right: View? = null

    /**
     * The item being shown; it is set in onCreate from saved state, in onViewInflated from the
     * "item" argument, or in build() from a download or the file cache, and bind() requires it
     * non-null.
     */
    var content: OCVItem? = null
    var items: Vector<OCVItem>? = null
    private var showDate: Boolean? = false
    private var showTime: Boolean? = false

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val typedValue = TypedValue()
        mAct.theme.resolveAttribute(R.attr.foregroundColor, typedValue, true)
        @ColorInt val color = typedValue.data

        val menuInflater = MaterialMenuInflater.with(context)
        // A formDetailID argument that is neither null nor empty selects the form menu; otherwise
        // only the share menu is inflated.
        menuInflater.setDefaultColor(color).inflate(
            if (arguments!!["formDetailID"] != null && arguments!!["formDetailID"] != "")
                R.menu.menu_page_form else R.menu.menu_basic_share, menu
        )
        // Sharing sends the title plus the description converted from HTML to plain text, and does
        // nothing while content is still null.
        OptionsMenuManager.createMenuOptionItem(menu.findItem(R.id.menu_share)) {
            content?.let { item ->
                mAct.share(
                    item.title,
                    HtmlCompat.fromHtml(item.description, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
                )
            }
        }

        // findItem returns null when the inflated menu has no send item, so the form action is
        // only wired for the form menu.
        if (menu.findItem(R.id.menu_send) != null) {
            OptionsMenuManager.createMenuOptionItem(menu.findItem(R.id.menu_send)) {
                FragmentCoordinator.getInstance().newFragment(
                    FormFragment.newInstance(
                        OCVArgs(
                            SerialPair("title", "Submission"),
                            SerialPair("form", arguments!!["formDetailID"])
                        ), mAct))
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only a loaded item is saved; onCreate reads it back under the same "content" key.
        if (content != null) outState.putSerializable("content", content)
        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        if (savedInstanceState != null) {
            content = savedInstanceState.getSerializable("content") as OCVItem?
        }
    }

    override fun onViewInflated() {
        description = findViewById<WebView>(R.id.description_web)
        title = findViewById<AppCompatTextView>(R.id.sheriff_name) as AppCompatTextView
        county = findViewById<AppCompatTextView>(R.id.sheriff_county) as AppCompatTextView
        imageView = findViewById<ImageView>(R.id.sheriff_image) as ImageView
        title!!.typeface = ResourcesCompat.getFont(requireContext(), R.font.lato_black)
        county!!.typeface = ResourcesCompat.getFont(requireContext(), R.font.lato_black)

        arguments?.let {
            // An "item" argument replaces any content restored in onCreate.
            if (it.containsKey("item")) content = it["item"] as OCVItem?
            if (it.containsKey("showDate")) showDate = it["showDate"] as Boolean?
            if (it.containsKey("showTime")) showTime = it["showTime"] as Boolean?
            if (it.containsKey("title")) header = it["title"] as String?
            if (it.containsKey("items")) items = it["items"] as Vector<OCVItem>?
            else header = "Loading"
        }
        // A download starts only when no item is available and a feed or about key exists;
        // otherwise bind() runs directly. Any exception from either path ends in this catch and is
        // only logged.
        try {
            if (content == null && arguments != null &&
                (arguments!!.containsKey("feed") || arguments!!.containsKey("about"))
            ) {
                build()
            } else {
                bind()
            }
        } catch (exception: Exception) {
            OCVLog.e("OCV - Critical Error", "No feed associated with this page.")
        }
    }

    override fun onClick(v: View) {}

    private fun build() {
        mAct.startLoading()

        // Any non-null "about" value, even false, takes the AboutParser branch; only a missing key
        // downloads the feed.
        if (arguments!!["about"] == null) {
            PageController(mAct).download(arguments!!["feed"] as String, object : ReturnDelegate<BlogItem> {
                override fun receive(value: BlogItem) {
                    content = OCVItem(value)
                    bind()
                }

                override fun error(error: String) {
                    try {
                        // Try to use cached data.
                        var item: OCVItem? = null
                        val coordinator = TransactionCoordinator.getInstance()
                        // Without a feed the cache key falls back to "about", the same key bind()
                        // uses when it caches.
                        val feed = if (arguments!!["feed"] != null) arguments!!["feed"] as String else "about"
                        // The name is packageName_page_<encoded feed>; a feed "a b" encodes to
                        // "a+b", giving packageName_page_a+b.
                        val fileName = coordinator.activity.packageName + "_" + URLEncoder.encode("page", "UTF-8") + "_" + URLEncoder.encode(feed, "UTF-8")
                        try {
                            // use closes both streams; an object of any other type throws, the
                            // catch below logs it, and item stays null.
                            item = coordinator.activity.openFileInput(fileName).use { fileStream ->
                                ObjectInputStream(fileStream).use { objectStream ->
                                    val cached = objectStream.readObject()
                                    if (cached !is OCVItem) throw ClassCastException("Expected ${OCVItem::class}, found ${cached::class}")
                                    cached
                                }
                            }
                        } catch (exception: Exception) {
                            try {
                                OCVLog.d("OCV - Caching Error", "Couldn't read cache for " + URLEncoder.encode("page") + "_" + URLEncoder.encode(feed))
                            } catch (e: Exception) {
                                showError(error)
                                return
                            }
                        }
                        try {
                            // If no cached item was read, content is null and bind() throws at
                            // content!!. The empty catch then lets control reach showError, so the
                            // toast appears only after a successful bind.
                            content = item
                            bind()
                            mAct.displayToast("You are viewing cached content because we were unable to download the latest content.")
                            return
                        } catch (ex: java.lang.Exception) {/* do nothing */ }
                        showError(error)
                    } catch (ex: Exception) {
                        showError(error)
                    }
                }
            })
        } else {
            AboutParser.parse(object : ReturnDelegate<Vector<OCVItem>> {
                override fun receive(value: Vector<OCVItem>) {
                    // Only the first parsed item is shown; an empty result goes through this
                    // object's own error() and so tries the cache.
                    if (value.size > 0) {
                        content = value[0]
                        bind()
                    } else {
                        // Inside the object expression this resolves to the overridden error(),
                        // not the Kotlin standard error function.
                        error("Information was not parsed, but was meant to be displayed.")
                    }
                }

                override fun error(error: String) {
                    try {
                        // Try to use cached data.
                        var item: OCVItem? = null
                        val coordinator = TransactionCoordinator.getInstance()
                        val feed = if (arguments!!["feed"] != null) arguments!!["feed"] as String else "about"
                        val fileName = coordinator.activity.packageName + "_" + URLEncoder.encode("page", "UTF-8") + "_" + URLEncoder.encode(feed, "UTF-8")
                        try {
                            item = coordinator.activity.openFileInput(fileName).use { fileStream ->
                                ObjectInputStream(fileStream).use { objectStream ->
                                    val cached = objectStream.readObject()
                                    if (cached !is OCVItem) throw ClassCastException("Expected ${OCVItem::class}, found ${cached::class}")
                                    cached
                                }
                            }
                        } catch (exception: Exception) {
                            try {
                                OCVLog.d("OCV - Caching Error", "Couldn't read cache for " + URLEncoder.encode("page") + "_" + URLEncoder.encode(feed))
                            } catch (e: Exception) {
                                showError(error)
                                return
                            }
                        }
                        try {
                            content = item
                            bind()
                            mAct.displayToast("You are viewing cached content because we were unable to download the latest content.")
                            return
                        } catch (ex: Exception) {/* do nothing */ }
                        showError(error)
                    } catch (ex: Exception) {
                        showError(error)
                    }
                }
            })
        }
    }

    /**
     * Tells the user with a snackbar, removes this fragment from the back stack and logs the
     * detailed message.
     */
    private fun showError(error: String) {
        mAct.displaySnackbar("There was an error loading the content. Try again later", null)
        FragmentCoordinator.getInstance().popBackStack(this)
        OCVLog.e("OCV - Critical Error", error)
    }

    private fun bind() {
        // Caching.
        if (arguments!!["feed"] != null) {
            // Every bind stores the item under "page" and the feed, or "about". The error handlers
            // above rebuild their file name from this same pair.
            TransactionCoordinator.getInstance().cache("page", arguments!!["feed"] as String, content)
        } else {
            TransactionCoordinator.getInstance().cache("page", "about", content)
        }

        content!!.let {
            // imageUrls only decides visibility; both the displayed image and the dialog image use
            // the first thumbUrls entry.
            if (it.imageUrls != null && it.imageUrls.size != 0) {
                imageView!!.visibility = View.VISIBLE
                val imageUrls = Vector<String?>()
                for (i in 0 until it.thumbUrls.size) imageUrls.add(it.thumbUrls[i])

                Glide.with(requireContext()).load(imageUrls[0]).into(imageView!!)
                imageView!!.setOnClickListener(View.OnClickListener { OCVDialog.createImageDialog(mAct, imageUrls[0]) })
            } else {
                imageView!!.visibility = View.GONE
            }

            it.description!!.let { description ->
                val exclude = description.indexOf('/')
                // The name slice ends two characters after the first '/'. With the '/' at index 8
                // it keeps characters 0 to 9, and partial starts at index 15. With no '/', indexOf
                // gives -1, so the name is one character and partial starts at 6.
                val name = description.substring(0, exclude + 2)
                // The trim predicate drops leading and trailing characters up to the space, so
                // control characters go as well as blanks.
                val n = HtmlCompat.fromHtml(name, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim { it <= ' ' }

                val partial = description.substring(exclude + 7)
                val countyExclude = partial.indexOf('/')
                // The same scheme is applied again: with partial's first '/' at 15, the county
                // HTML is characters 0 to 17 and the body starts at 20. Indices past the end
                // throw, and the caller's catch handles it.
                val countyHtml = partial.substring(0, countyExclude + 3)
                val c = HtmlCompat.fromHtml(countyHtml, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim { it <= ' ' }

                val contentHtml = partial.substring(countyExclude + 5)
                title!!.text = n
                county!!.text = c
                // The body is loaded with no base URL, as HTML in UTF-8.
                this@PageSheriffFragment.description!!.loadDataWithBaseURL(null, contentHtml, "text/html; charset=utf-8", "utf-8", null)
            }

            if (showDate!! || showTime!!) {
                // The pattern is the month without padding, a two-digit day and a four-digit year.
                // With showTime it adds 12-hour time and an AM/PM marker in English.
                @SuppressLint("SimpleDateFormat") val format = SimpleDateFormat("M/dd/yyyy" + if (showTime!!) " hh:mm aa" else "", Locale.ENGLISH)
                try {
                    // A failure here, such as a null date, is only logged at debug level.
                    date!!.text = format.format(it.date!!.time)
                    date!!.visibility = View.VISIBLE
                } catch (exception: Exception) {
                    OCVLog.d("OCV - Warning", "The post didn't have a proper date.")
                }
            }
            finishLoading()
            // A "title" argument takes priority over the item's own title, for both the header and
            // the toolbar.
            header =
                if (arguments!!.containsKey("title")) arguments!!["title"] as String? else content!!.title
            mAct.setToolbar(if (arguments!!.containsKey("title")) arguments!!["title"] as String? else content!!.title, null, true)

            // For the about page the name line is hidden, leaving only the county and the body.
            if (arguments!!["about"] != null && arguments!!["about"] as Boolean) {
                title!!.visibility = View.GONE
            }
        }
    }

    override fun setLayoutID() {
        layoutID = R.layout.page_sheriff_welcome
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            // The caller's arguments go into the bundle as one serialized value under "args", and
            // the coordinator activity is attached before the fragment is returned.
            val fragment = PageSheriffFragment()
            fragment.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.setArguments(bundle)
            return fragment
        }
    }
}
