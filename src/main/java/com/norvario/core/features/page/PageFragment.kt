/*
 * onViewInflated reads the arguments into fields, hides the optional views and sets up the font
 * slider. It then either downloads a page (build) or shows the item it already has (bind). build
 * fetches through PageController or AboutParser: success sets content and calls bind, while
 * failure or an empty result goes to showCachedOrError. bind renders content into the views,
 * caches pages that came from a feed, and wires the buttons and arrows. The arrows reuse bind
 * through show. content is saved with the instance state, so a re-created page binds again without
 * downloading.
 */
package com.norvario.core.features.page

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.annotation.ColorInt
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
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.builders.createDetailButtons
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.BlogItem
import com.norvario.core.models.OCVItem
import com.norvario.core.models.SingleDetailButton
import com.norvario.core.parsers.AboutParser
import com.norvario.core.parsers.PageController
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.OptionsMenuManager
import com.norvario.core.utility.SerialPair
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Vector
import net.steamcrafted.materialiconlib.MaterialMenuInflater

/**
 * A content page: an [OCVItem] passed as "item" (a push, a search result, a blog entry), or one
 * downloaded from the page feed "feed" (or the about page when "about" is set), cached under
 * ("page", feed) and shown from that cache when the download fails.
 *
 * Arguments: "title" (toolbar title; else the item's), "item", "items" (the list the item belongs
 * to: the arrows open the previous and next one), "showDate"/"showTime", "language" (shows the
 * item's translation of that language code; else the app's language), "extra" (a line under the
 * date), "detailButton"/"formDetailID"/"formAutofillFieldID" (detail buttons), "showButton" (the
 * item's own buttons).
 */
class PageFragment : OCVFragment() {
    /**
     * Each view is looked up on first access and then kept by the lazy delegate.
     */
    private val pageTitle by lazy { findViewById<TextView>(R.id.page_title) }
    private val pageDate by lazy { findViewById<TextView>(R.id.page_date) }
    private val pageSubtitle by lazy { findViewById<TextView>(R.id.page_subtitle) }
    private val pageWebview by lazy { findViewById<WebView>(R.id.page_webview) }
    private val pageSingleImage by lazy { findViewById<ImageView>(R.id.page_single_image) }
    private val pageCarousel by lazy { findViewById<View>(R.id.page_carousel) }
    private val pageFab by lazy { findViewById<View>(R.id.page_fab) }
    private val pageLeft by lazy { findViewById<View>(R.id.page_left) }
    private val pageRight by lazy { findViewById<View>(R.id.page_right) }
    private val pageTranslation by lazy { findViewById<TextView>(R.id.page_translation) }
    private val detailButtonList by lazy { findViewById<LinearLayout>(R.id.detail_button_list) }
    private val extraButtonLayout by lazy { findViewById<LinearLayout>(R.id.extra_button_layout) }
    private val fontSlider by lazy { findViewById<SeekBar>(R.id.font_slider) }
    private val vineLinkButton by lazy { findViewById<Button>(R.id.vine_link_button) }

    /**
     * The item on screen. It can come from saved state, the "item" argument, a download, the cache
     * or the arrows.
     */
    var content: OCVItem? = null
    var items: Vector<OCVItem>? = null
    /**
     * Nullable because they take argument values as they are; they are only ever compared with
     * true.
     */
    private var showDate: Boolean? = false
    private var showTime: Boolean? = false

    companion object {
        /** Web view text zoom in percent at the middle of the font slider. */
        private const val DEFAULT_ZOOM = 100

        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment = PageFragment()
            fragment.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.setArguments(bundle)
            return fragment
        }
    }

    override fun setLayoutID() {
        layoutID = R.layout.page_frag
    }

    override fun onClick(v: View) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // A restored item makes onViewInflated bind it directly instead of calling build.
        if (savedInstanceState != null) {
            content = savedInstanceState.getSerializable("content") as OCVItem?
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved only once something is showing. A page still loading saves nothing and downloads
        // again after re-creation.
        if (content != null) outState.putSerializable("content", content)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val typedValue = TypedValue()
        // The theme's foregroundColor tints the menu icons.
        mAct.theme.resolveAttribute(R.attr.foregroundColor, typedValue, true)
        @ColorInt val color = typedValue.data

        // A non-empty formDetailID picks the form menu. Its send item opens a FormFragment for
        // that form, titled "Submission".
        val formDetailID = arguments["formDetailID"] as String?
        MaterialMenuInflater.with(context).setDefaultColor(color).inflate(
            if (!formDetailID.isNullOrEmpty()) R.menu.menu_page_form else R.menu.menu_basic_share, menu
        )
        // Share sends the title and the description with its HTML stripped to plain text. Before
        // content is set, tapping it does nothing.
        OptionsMenuManager.createMenuOptionItem(menu.findItem(R.id.menu_share)) {
            content?.let {
                mAct.share(it.title, HtmlCompat.fromHtml(it.description, HtmlCompat.FROM_HTML_MODE_LEGACY).toString())
            }
        }
        // Send is wired only when the inflated menu has that item.
        if (menu.findItem(R.id.menu_send) != null) {
            OptionsMenuManager.createMenuOptionItem(menu.findItem(R.id.menu_send)) {
                FragmentCoordinator.getInstance().newFragment(
                    FormFragment.newInstance(
                        OCVArgs(
                            SerialPair("title", "Submission"),
                            SerialPair("form", formDetailID),
                            SerialPair("toolbar", true)
                        ), mAct
                    )
                )
            }
        }
    }

    override fun onViewInflated() {
        // A saved item wins over "item". A page moved with the arrows therefore comes back on the
        // last item shown, not the first.
        if (content == null && arguments.containsKey("item")) content = arguments["item"] as OCVItem?
        if (arguments.containsKey("items")) items = arguments["items"] as Vector<OCVItem>?
        if (arguments.containsKey("showDate")) showDate = arguments["showDate"] as Boolean?
        if (arguments.containsKey("showTime")) showTime = arguments["showTime"] as Boolean?
        header = arguments["title"] as String? ?: "Loading"

        pageCarousel.visibility = View.GONE
        pageFab.visibility = View.GONE
        vineLinkButton.visibility = View.GONE
        pageTranslation.visibility = View.GONE

        setupFontSlider()

        // A download happens only when nothing is shown yet and a feed or the about flag is given.
        // A page with neither logs and stays empty.
        if (content == null && (arguments["feed"] != null || arguments["about"] != null)) build()
        else if (content != null) bind()
        else OCVLog.e("OCV - Critical Error", "No feed associated with this page.")
    }

    /**
     * The slider under the page scales the page text, from half to twice the normal size; the
     * choice is kept for every page.
     */
    private fun setupFontSlider() {
        // The slider spans 0..150 and maps to a zoom of progress + 50, so 50..200 percent. The
        // default 100 puts it at progress 50, the middle. A saved 130 puts it at progress 80.
        val zoom = TransactionCoordinator.getInstance().load<Int>("textSize", "pageSize") ?: DEFAULT_ZOOM
        fontSlider.max = 150
        fontSlider.progress = zoom - 50
        pageWebview.settings.textZoom = zoom
        fontSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The zoom follows the thumb while dragging. It is saved only on release, so one
                // drag writes the cache once.
                pageWebview.settings.textZoom = progress + 50
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                TransactionCoordinator.getInstance().cache("textSize", "pageSize", fontSlider.progress + 50)
            }
        })
    }

    /**
     * The feed URL, or "about" for the about page. It names both the cache entry bind writes and
     * the one showCachedOrError reads.
     */
    private val cacheName: String
        get() = arguments["feed"] as String? ?: "about"

    private fun build() {
        // The loading indicator started here ends in bind or in the no-cache branch of
        // showCachedOrError.
        mAct.startLoading()
        if (arguments["feed"] != null) {
            PageController(mAct).download(arguments["feed"] as String, object : ReturnDelegate<BlogItem> {
                override fun receive(value: BlogItem?) {
                    if (value == null) {
                        // Inside the delegate this error(...) is its own override, not Kotlin's
                        // error(). An empty response therefore falls back to the cache like a
                        // failed request.
                        error("Page feed returned no content.")
                        return
                    }
                    content = OCVItem(value)
                    bind()
                }

                override fun error(error: String?) {
                    showCachedOrError(error)
                }
            })
        } else {
            AboutParser.parse(object : ReturnDelegate<Vector<OCVItem>> {
                override fun receive(value: Vector<OCVItem>?) {
                    if (value != null && value.size > 0) {
                        // Only the first parsed item is shown; the rest are ignored.
                        content = value[0]
                        bind()
                    } else {
                        error("Information was not parsed, but was meant to be displayed.")
                    }
                }

                override fun error(error: String?) {
                    showCachedOrError(error)
                }
            })
        }
    }

    /**
     * After a failed download, shows the copy that the last successful bind cached, or reports
     * the error and closes the page.
     */
    private fun showCachedOrError(error: String?) {
        // Uses the same ("page", cacheName) pair that bind writes, so the fallback is the last
        // page bound from this feed.
        val cached = TransactionCoordinator.getInstance().load<OCVItem>("page", cacheName)
        if (cached != null) {
            content = cached
            bind()
            mAct.displayToast("You are viewing cached content because we were unable to download the latest content.")
        } else {
            // Without a cached copy, the page stops loading, tells the user, removes itself from
            // the back stack and logs the error.
            finishLoading()
            mAct.displaySnackbar("There was an error loading the content. Try again later", null)
            FragmentCoordinator.getInstance().popBackStack(this)
            OCVLog.e("OCV - Critical Error", error ?: "Page could not be loaded.")
        }
    }

    private fun languageCode(): String =
        arguments["language"] as String? ?: (mAct as ManifestActivity).languageCode

    private fun bind() {
        val item = content ?: return
        // Only downloaded pages are cached. Items passed in are not, and every bind, arrows
        // included, overwrites the entry.
        if (arguments["feed"] != null || arguments["about"] != null)
            TransactionCoordinator.getInstance().cache("page", cacheName, item)

        val language = languageCode()
        // A translation that is missing or empty falls back to the base text. With "es" and
        // lang_title["es"] = "", the plain title shows.
        val title = item.lang_title[language]?.takeIf { it.isNotEmpty() } ?: item.title
        val description = item.lang_content[language]?.takeIf { it.isNotEmpty() } ?: item.description

        pageTitle.text = HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY)

        // Either flag shows the date. showTime adds a 12-hour time with an AM/PM marker. The month
        // has no leading zero and the day always has two digits.
        if ((showDate == true || showTime == true) && item.date != null) {
            @SuppressLint("SimpleDateFormat")
            val format = SimpleDateFormat("M/dd/yyyy" + if (showTime == true) " hh:mm aa" else "", Locale.ENGLISH)
            pageDate.text = format.format(item.date!!.time)
            pageDate.visibility = View.VISIBLE
        } else {
            pageDate.visibility = View.GONE
        }

        val extra = arguments["extra"] as String?
        if (!extra.isNullOrEmpty()) {
            pageSubtitle.text = extra
            pageSubtitle.visibility = View.VISIBLE
        } else {
            pageSubtitle.visibility = View.GONE
        }

        // The description is loaded as raw HTML with no base URL.
        pageWebview.loadDataWithBaseURL(null, description, "text/html", "utf-8", null)

        if (item.imageUrls.isNotEmpty()) {
            val imageUrl = item.imageUrls[0]
            pageSingleImage.visibility = View.VISIBLE
            // Only the first image is shown. The thumbnail is preferred inline, and a tap opens
            // the full image in a dialog.
            Glide.with(mAct).load(item.thumbUrls.firstOrNull() ?: imageUrl).into(pageSingleImage)
            pageSingleImage.setOnClickListener { OCVDialog.createImageDialog(mAct, imageUrl) }
        } else {
            pageSingleImage.visibility = View.GONE
        }

        bindButtons(item)
        bindNavigation(item)

        finishLoading()
        // A "title" argument overrides the item's title in the toolbar.
        header = arguments["title"] as String? ?: item.title
        mAct.setToolbar(header, null, true)
    }

    private fun bindButtons(item: OCVItem) {
        // Cleared first because bind runs again for every arrow tap.
        extraButtonLayout.removeAllViews()
        // An absent "showButton" counts as showing them; only an explicit false hides them. A
        // colour string that Color.parseColor can't read throws here.
        if (arguments["showButton"] != false && item.hasButton()) {
            val manifest = (mAct as ManifestActivity).manifest
            item.buttons.forEach { itemButton ->
                val button = Button(mAct)
                button.text = itemButton.title
                itemButton.backgroundColor?.let { button.setBackgroundColor(Color.parseColor(it)) }
                itemButton.textColor?.let { button.setTextColor(Color.parseColor(it)) }
                val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                params.setMargins(0, mAct.getDP(6), 0, 0)
                button.layoutParams = params
                button.setOnClickListener {
                    // A button without an action does nothing when tapped.
                    itemButton.action?.let { ManifestActionRunner.getInstance().runFeature(manifest, it) }
                }
                extraButtonLayout.addView(button)
            }
            extraButtonLayout.visibility = View.VISIBLE
        } else {
            extraButtonLayout.visibility = View.GONE
        }

        detailButtonList.removeAllViews()
        // Detail buttons are rebuilt when a detail button or a form ID is given. They are labelled
        // with the current item's title.
        val detailButton = arguments["detailButton"] as SingleDetailButton?
        val formDetailID = arguments["formDetailID"] as String?
        if (detailButton != null || !formDetailID.isNullOrEmpty()) {
            createDetailButtons(mAct, detailButtonList, null, detailButton, null, formDetailID, item.title)
        }
    }

    /** The arrows open the previous and the next item of "items", wrapping around. */
    private fun bindNavigation(item: OCVItem) {
        val list = items
        // Position is found with indexOf, so an item not in "items", or a list of fewer than two,
        // hides both arrows. With 5 items at index 0, left opens (0 - 1 + 5) % 5 = 4 and right
        // opens 1. At index 4, right wraps to 0.
        val index = list?.indexOf(item) ?: -1
        if (list == null || list.size < 2 || index == -1) {
            pageLeft.visibility = View.GONE
            pageRight.visibility = View.GONE
            return
        }
        pageLeft.visibility = View.VISIBLE
        pageRight.visibility = View.VISIBLE
        pageLeft.setOnClickListener { show(list[(index - 1 + list.size) % list.size]) }
        pageRight.setOnClickListener { show(list[(index + 1) % list.size]) }
    }

    private fun show(item: OCVItem) {
        content = item
        bind()
        // The scroll view is reused between items, so each newly shown item starts at the top.
        findViewById<View>(R.id.page_scroll).scrollTo(0, 0)
    }
}
