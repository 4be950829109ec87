/*
 * Shows one digest entry and lets the user step through its digest without leaving the screen.
 * newInstance stores the OCVArgs in the bundle; onViewInflated reads item, items and the date
 * flags into fields, sets up the font slider, then calls bind. bind fills the carousel, title,
 * date and web content, and then rebuilds the option buttons and arrows. Each arrow calls bind
 * again with a neighbouring entry, so content, the buttons and the arrows always belong to the
 * entry on screen.
 */
package com.norvario.core.features.digest

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import androidx.core.text.HtmlCompat
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.databinding.DigestDetailFragBinding
import com.norvario.core.error.OCVLog
import com.norvario.core.features.blog.PaginatedBlogFragment
import com.norvario.core.features.calendar.CalendarFragment
import com.norvario.core.features.push_3.PushHistoryFragment
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.CarouselItem
import com.norvario.core.models.DigestObject
import com.norvario.core.transactions.SocialMediaDelegate
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * One item of a digest in full: its images, title, date and content, with a slider for the text
 * size. The arrows open the previous and the next item of the digest; the first option shares the
 * item and the second opens where it came from (all posts of its blog, its Facebook post, its
 * calendar or its notification channel).
 *
 * Arguments: "title" (toolbar title), "item" (the [DigestObject]), "items" (the digest the item
 * belongs to), "showDate"/"showTime" (show the item's date, with its time).
 */
class DigestDetailFragment : OCVFragment() {

    /**
     * Lazy, so the first use must come after the layout is inflated; every use here starts from
     * onViewInflated.
     */
    private val binding: DigestDetailFragBinding by lazy { DigestDetailFragBinding.bind(findViewById<View>(R.id.digest_detail_root)) }

    var content: DigestObject? = null
    var items: List<DigestObject>? = null
    /**
     * Nullable because an argument may hold null; the checks use == true, so null behaves like
     * false.
     */
    private var showDate: Boolean? = false
    private var showTime: Boolean? = false

    private val fragmentCoordinator = FragmentCoordinator.getInstance()

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment = DigestDetailFragment()
            fragment.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.setArguments(bundle)
            return fragment
        }
    }

    override fun setLayoutID() {
        layoutID = R.layout.digest_detail_frag
    }

    /**
     * Nothing to do here; every click goes to a listener that bindOptions or bindNavigation sets.
     */
    override fun onClick(v: View) {}

    @Suppress("UNCHECKED_CAST")
    override fun onViewInflated() {
        // A missing key gives null, but a value of another type makes these casts throw.
        content = arguments["item"] as DigestObject?
        items = arguments["items"] as List<DigestObject>?
        if (arguments.containsKey("showDate")) showDate = arguments["showDate"] as Boolean?
        if (arguments.containsKey("showTime")) showTime = arguments["showTime"] as Boolean?

        setupFontSlider()

        // Copied to a local so the null check holds, since content is a mutable property.
        val item = content
        if (item != null) bind(item)
        else OCVLog.e("OCV - Critical Error", "No digest item associated with this page.")
    }

    /**
     * The slider sets the content's font size from 12 to 36; the size is kept for every detail
     * screen, and shown above the slider while it is dragged.
     */
    private fun setupFontSlider() {
        val slider = binding.fontSlider
        slider.min = 12
        slider.max = 36
        // The listener is attached before progress is restored, so restoring the cached size also
        // updates the popup text.
        slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                binding.digestDescription.settings.defaultFontSize = progress
                binding.fontSizePopup.text = "$progress"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                binding.fontSizePopup.visibility = View.VISIBLE
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                binding.fontSizePopup.visibility = View.GONE
                // The size is cached only when the finger lifts, not on every step of the drag.
                TransactionCoordinator.getInstance().cache("textSize", "detailSize", seekBar.progress)
            }
        })
        // Falls back to 14 when nothing is cached yet. Because min and max are set, any value lies
        // between 12 and 36.
        slider.progress = TransactionCoordinator.getInstance().load<Int>("textSize", "detailSize") ?: 14
        // Set directly as well, because a restored value equal to the current progress fires no
        // change callback.
        binding.digestDescription.settings.defaultFontSize = slider.progress
    }

    private fun bind(item: DigestObject) {
        content = item

        // Images without a large URL are dropped, and a missing small URL falls back to the large
        // one.
        val images = item.images?.filter { !it.large.isNullOrEmpty() } ?: listOf()
        if (images.isNotEmpty()) {
            binding.digestCarousel.visibility = View.VISIBLE
            binding.digestCarousel.setList(images.map { CarouselItem(it.large, it.small ?: it.large) })
        } else {
            binding.digestCarousel.visibility = View.GONE
        }

        // The title may contain HTML markup or entities, so it is rendered; a null title shows as
        // empty.
        binding.digestTitle.text = HtmlCompat.fromHtml(item.title ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)

        // The epoch is in seconds
        if ((showDate == true || showTime == true) && item.epoch != null) {
            @SuppressLint("SimpleDateFormat")
            val format = SimpleDateFormat("M/dd/yyyy" + if (showTime == true) " hh:mm aa" else "", Locale.ENGLISH)
            // Converts seconds to milliseconds; for example, an epoch of 60 becomes 60000 ms, one
            // minute after the epoch start.
            binding.digestDate.text = format.format(item.epoch * 1000)
            binding.digestDate.visibility = View.VISIBLE
        } else {
            binding.digestDate.visibility = View.GONE
        }

        // A transparent WebView lets the screen background show behind the HTML content.
        binding.digestDescription.setBackgroundColor(0x00000000)
        // With no base URL, relative links in the content have nothing to resolve against.
        binding.digestDescription.loadDataWithBaseURL(null, item.content ?: "", "text/html", "utf-8", null)

        // Rebuilt on every bind, because the arrows reuse this fragment for other entries.
        bindOptions(item)
        bindNavigation(item)
    }

    /** The first option shares the item; the second opens its source, and is hidden when there is none. */
    private fun bindOptions(item: DigestObject) {
        binding.digestOption1.text = "Share"
        binding.digestOption1.setOnClickListener {
            // The shared text is the content with its HTML markup removed, by turning the Spanned
            // into plain text.
            mAct.share(item.title, HtmlCompat.fromHtml(item.content ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY).toString())
        }

        val option2 = binding.digestOption2
        // Made visible again on every bind, because an earlier entry may have hidden it in the
        // else branch.
        option2.visibility = View.VISIBLE
        when (item.type) {
            1, 6 -> { //blog
                option2.text = "Show All Posts"
                option2.setOnClickListener {
                    val subtypes = ArrayList<String>()
                    // Type 6 passes blogIdentifier through unchanged and adds a subtype. Type 1
                    // uses it as is when it is already an http(s) URL; otherwise it becomes part
                    // of the app's public blog JSON path, so "news" becomes blog_news.json.
                    val feed = if (item.type == 6) {
                        subtypes.add("rtjb")
                        item.blogIdentifier
                    } else if (item.blogIdentifier?.startsWith("http://") == true || item.blogIdentifier?.startsWith("https://") == true) {
                        item.blogIdentifier
                    } else {
                        "https://cdn.appcontent.example/apps/${mAct.getString(R.string.app_id)}/public/blog_${item.blogIdentifier}.json"
                    }
                    val postArgs = OCVArgs(
                        SerialPair("title", item.blogTitle),
                        SerialPair("subtypes", subtypes),
                        SerialPair("toolbar", true),
                        SerialPair("feed", feed),
                    )
                    fragmentCoordinator.newFragment(PaginatedBlogFragment.newInstance(postArgs, mAct))
                }
            }
            3 -> { //social media
                option2.text = "View on Facebook"
                option2.setOnClickListener {
                    // Opens the social media post by its ID through the delegate.
                    SocialMediaDelegate(mAct, "facebookPost", item.title, item.facebookPostID).execute()
                }
            }
            4 -> { //calendar
                option2.text = "Show All Events"
                option2.setOnClickListener {
                    val postArgs = OCVArgs(
                        SerialPair("title", item.calendarTitle ?: item.title),
                        SerialPair("toolbar", true),
                        SerialPair("feed", "https://apps.appcontent.example/feed/calendar/${mAct.getString(R.string.app_id)}/${item.calendarID}")
                    )
                    fragmentCoordinator.newFragment(CalendarFragment.newInstance(postArgs, mAct))
                }
            }
            5 -> { //notifications by channel
                option2.text = "Show All Notifications"
                option2.setOnClickListener {
                    // Assumes the host activity is a ManifestActivity. A missing manifest or
                    // override falls back to the built-in title and analytics ID.
                    val manifest = (mAct as ManifestActivity).manifest
                    val analyticsTitle = manifest?.featureTitlesOverride?.pushHistory ?: "Push History"
                    val analyticsID = manifest?.analyticsOverride?.pushHistory ?: "pushHistory"
                    val fragmentArgs = OCVArgs(
                        SerialPair("title", analyticsTitle),
                        SerialPair("analyticsID", analyticsID)
                    )
                    fragmentCoordinator.newFragment(PushHistoryFragment.newInstance(mAct, fragmentArgs))
                }
            }
            else -> {
                // The listener is cleared so that an earlier entry's action cannot run from the
                // hidden button.
                option2.setOnClickListener(null)
                option2.visibility = View.GONE
            }
        }
    }

    /** The arrows open the previous and the next item of "items", wrapping around. */
    private fun bindNavigation(item: DigestObject) {
        val list = items
        // indexOf compares with equals, so when an entry appears twice the first match is used. A
        // null list gives -1 and hides both arrows.
        val index = list?.indexOf(item) ?: -1
        if (list == null || list.size < 2 || index == -1) {
            binding.digestPrev.visibility = View.GONE
            binding.digestNext.visibility = View.GONE
            return
        }
        binding.digestPrev.visibility = View.VISIBLE
        binding.digestNext.visibility = View.VISIBLE
        // Adding size keeps the index non-negative. For example, with 3 items and index 0, prev
        // opens (0 - 1 + 3) % 3 = 2 and next opens 1.
        binding.digestPrev.setOnClickListener { bind(list[(index - 1 + list.size) % list.size]) }
        binding.digestNext.setOnClickListener { bind(list[(index + 1) % list.size]) }
    }
}
