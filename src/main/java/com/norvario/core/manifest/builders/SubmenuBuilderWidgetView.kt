/*
 * Builds a rounded card holding a ViewPager2 of one submenu widget's views, with the card's height
 * derived from the screen width. It also starts an auto-advance loop on a main-thread Handler. The
 * loop reschedules itself after each step. It stops for good the first time the activity is
 * destroyed or the pager is off the window.
 */
package com.norvario.core.manifest.builders

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import androidx.viewpager2.widget.ViewPager2
import com.norvario.core.R
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.models.SubmenuItem
import com.norvario.core.widget.DepthPageTransformer
import com.norvario.core.widget.WidgetContainerAdapter

/**
 * The widget pager of a submenu's widget section (the index-th widget section): the section's
 * widget views in a card ratio times as high as it is wide, sliding every delay seconds (5 without
 * a delay, never with 0). Widgets of a tab bar screen show no toolbar.
 */
internal fun SubmenuBuilder.getWidgetView(item: SubmenuItem, act: CoordinatorActivity, isTabBar: Boolean, index: Int): View {
    // A section without widget data yields a bare empty View.
    val widget = item.widget ?: return View(act)
    val card = CardView(act)
    card.radius = act.getDP(8).toFloat()
    val width = act.resources.displayMetrics.widthPixels - act.getDP(20)
    // The card height is (screen width − 20dp) × ratio, with ratio defaulting to 0.5. For example,
    // a 1080 px wide screen at 20dp = 60 px gives 1020 × 0.5 = 510 px.
    card.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (width * (widget.ratio ?: 0.5)).toInt())
    if (!act.isNullOrEmpty(widget.bgHex)) card.setCardBackgroundColor(Color.parseColor(widget.bgHex))

    val pager = ViewPager2(act)
    // Each widget section's pager needs its own id for the adapter's fragments.
    pager.id = View.generateViewId()
    // The index in the tag tells one section's pager from another's.
    pager.tag = "submenu_widget_$index"
    pager.adapter = WidgetContainerAdapter(act, widget, act.getString(R.string.aws_api_key), !isTabBar)
    // With saving off, the pager's position is not restored when the view is recreated.
    pager.isSaveEnabled = false
    pager.setPageTransformer(DepthPageTransformer())
    card.addView(pager)

    val pages = widget.views?.size ?: 0
    val delay = widget.delay
    // A delay of exactly 0 turns sliding off. A widget with one page or none never slides.
    if (pages > 1 && delay != 0.0) {
        // Seconds are converted to milliseconds; for example, a delay of 2.5 gives 2500 ms.
        val delayMillis = ((delay ?: 5.0) * 1000).toLong()
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed(object : Runnable {
            override fun run() {
                // Returning here without rescheduling ends the loop, and nothing restarts it if
                // the pager is attached again.
                if (act.isDestroyed || !pager.isAttachedToWindow) return
                // The pager wraps from the last page to the first; with 3 pages, page 2 goes to 0.
                pager.currentItem = (pager.currentItem + 1) % pages
                handler.postDelayed(this, delayMillis)
            }
        }, delayMillis)
    }
    return card
}
