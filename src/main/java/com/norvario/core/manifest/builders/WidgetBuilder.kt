/*
 * Builds the swipeable widget card described by the manifest's widget entry and returns its root
 * layout for the caller to place. buildWidget sizes the card from the screen width, picks a
 * background colour and a matching tab strip, and wires a ViewPager2 to a WidgetContainerAdapter.
 * If auto-sliding applies, buildWidget starts startWidgetAutoSlider and a page-change callback
 * keeps it in step with user swipes. The slider shares runnable, handler and willRun, so a stop
 * call needs an earlier start.
 */
package com.norvario.core.manifest.builders

import android.graphics.Color
import android.os.Handler
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.norvario.core.R
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.error.OCVLog
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.MainManifestFeed
import com.norvario.core.widget.DepthPageTransformer
import com.norvario.core.widget.WidgetContainerAdapter
import java.io.ObjectInputStream
import java.net.URLEncoder

/**
 * The constructor needs a ManifestActivity whose manifest is already loaded; otherwise the cast or
 * !! in init throws.
 */
class WidgetBuilder(val mAct: CoordinatorActivity) {

    val manifest: MainManifestFeed

    private var vPager: ViewPager2? = null

    private var runnable: Runnable? = null
    var handler: Handler = Handler()
    var willRun: Boolean = false


    init {
        manifest = (mAct as ManifestActivity).manifest!!
    }

    fun buildWidget(inflater: LayoutInflater, showToolbar: Boolean): LinearLayout {
        if (manifest.widget == null) {
            Toast.makeText(mAct, "Widget not setup correctly", Toast.LENGTH_LONG).show()
        }

        // The card height is rewritten below, so only the width from the layout file is kept.
        val base: LinearLayout = inflater.inflate(R.layout.widget_container_layout, null, false).findViewById<View>(R.id.widget_base) as LinearLayout
        val card: CardView = base.findViewById(R.id.widget_card)
        val params: ViewGroup.LayoutParams = card.layoutParams

        val metrics = DisplayMetrics()
        mAct.windowManager.defaultDisplay.getMetrics(metrics)
        val unscaledCardWidth = (metrics.widthPixels - mAct.getDP(16)).toDouble()

        // Height is (screen width in pixels minus mAct.getDP(16)) times the widget ratio, so a
        // ratio of 0.5 gives a card half as tall as it is wide; a null widget or ratio throws
        // here, even after the toast above.
        params.height = (unscaledCardWidth * manifest.widget!!.ratio!!).toInt()
        card.layoutParams = params

        vPager = base.findViewById(R.id.widget_container)

        // The background falls back from the widget's bgHex to navBarColor to primaryHex, and
        // Color.parseColor throws if the chosen string is not a valid colour.
        val bgHex = if (!mAct.isNullOrEmpty(manifest.widget!!.bgHex)) {
            manifest.widget!!.bgHex
        } else if (!mAct.isNullOrEmpty(manifest.navBarColor)) {
            manifest.navBarColor
        } else {
            manifest.primaryHex
        }

        base.setBackgroundColor(Color.parseColor(bgHex))

        var currentTabLayout: TabLayout = base.findViewById(R.id.tab_layout)
        val lightTabLayout: TabLayout = base.findViewById(R.id.tab_layout_dark)
        // A light background shows the tab_layout_dark strip, and currentTabLayout is repointed so
        // the colour and mediator below reach the visible strip.
        if (mAct.isLightColor(Color.parseColor(bgHex))) {
            currentTabLayout.visibility = View.GONE
            lightTabLayout.visibility = View.VISIBLE

            currentTabLayout = lightTabLayout
        } else {
            currentTabLayout.visibility = View.VISIBLE
            lightTabLayout.visibility = View.GONE
        }

        currentTabLayout.setBackgroundColor(Color.parseColor(bgHex))

        val adapter = WidgetContainerAdapter(
            mAct,
            manifest.widget,
            mAct.getString(R.string.aws_api_key),
            showToolbar
        )
        vPager!!.adapter = adapter
        // Disabling state saving stops ViewPager2 from restoring an old page position into this
        // freshly built pager.
        vPager!!.isSaveEnabled = false
        vPager!!.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        vPager!!.setPageTransformer(DepthPageTransformer())

        if (manifest.widget!!.views!!.size > 1) {
            // Tabs are made unclickable, so they only show which page is current.
            TabLayoutMediator(currentTabLayout, vPager!!) { tab, position ->
                tab.view.isClickable = false
            }.attach()
        } else {
            currentTabLayout.visibility = View.GONE
        }

        var containsYTVideo = false
        for (ov in manifest.widget!!.views) {
            //Skip the auto-slider when one of the widget views is a YouTube video or playlist (as SettingsFragment does)
            if (ov.type.contains("youtube")) {
                containsYTVideo = true
                break
            }
        }

        val duration = manifest.widget!!.delay
        // A null delay still passes this check and falls back to 5 seconds; 3.7 becomes 3 and so
        // 3000 ms, and only an exact 0.0 turns sliding off.
        if (duration != 0.0 && !containsYTVideo) {
            val delay: Long = duration?.toLong() ?: 5

            startWidgetAutoSlider(adapter.itemCount, 1000 * delay, true)

            vPager!!.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                // Each idle state restarts the timer from a full delay, and any other state stops
                // it, so the slider never advances during a drag.
                override fun onPageScrollStateChanged(state: Int) {
                    //state == 0 IDLE
                    startWidgetAutoSlider(adapter.itemCount, 1000 * delay, state == ViewPager2.SCROLL_STATE_IDLE)
                    super.onPageScrollStateChanged(state)
                }
            })
        }

        return base
    }

    /**
     * Starting always cancels the pending runnable first, so a restart never leaves two timers
     * running; stopping depends on runnable having been created by an earlier start.
     */
    private fun startWidgetAutoSlider(max: Int, delay: Long, start: Boolean) {
        if (start) {
            runnable?.let { handler.removeCallbacks(it) }
            runnable = Runnable {
                if (willRun) {
                    // The cache is read through the activity held by TransactionCoordinator, not
                    // mAct.
                    val activity = TransactionCoordinator.getInstance().activity
                    // URL-encoding leaves these plain words unchanged, so the file name is the
                    // package name followed by _widgetAutoscroll_accessibility.
                    val cacheName = activity.packageName + "_" + URLEncoder.encode("widgetAutoscroll", "UTF-8") + "_" + URLEncoder.encode("accessibility", "UTF-8")
                    var cachedAutoscroll: Any? = null
                    try {
                        cachedAutoscroll = activity.openFileInput(cacheName).use { fileStream ->
                            ObjectInputStream(fileStream).use { objectStream ->
                                val value = objectStream.readObject()
                                // A stored value that is not a Boolean throws, so it is logged
                                // like a missing file and leaves cachedAutoscroll null.
                                if (value !is Boolean) {
                                    throw ClassCastException("Expected ${Boolean::class}, found ${value!!::class}")
                                }
                                value
                            }
                        }
                    } catch (e: Exception) {
                        OCVLog.d("OCV - Caching Error", "Couldn't read cache for " + URLEncoder.encode("widgetAutoscroll") + "_" + URLEncoder.encode("accessibility"))
                    }

                    //Only a cached false stops the scroll to the next page
                    if (cachedAutoscroll != false) {
                        val newPage = vPager!!.currentItem + 1
                        // With max 3, a tick on page 2 gives newPage 3, which wraps back to page
                        // 0.
                        vPager!!.currentItem = if (newPage < max) newPage else 0
                    }

                    // The runnable reposts itself only while willRun is still set, so a stop
                    // during this tick ends the loop.
                    if (willRun) handler.postDelayed(runnable!!, delay)
                }
            }

            handler.postDelayed(runnable!!, delay)
            willRun = true
        } else {
            handler.removeCallbacks(runnable!!)
            willRun = false
        }
    }
}
