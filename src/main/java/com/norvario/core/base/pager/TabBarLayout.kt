/*
 * A BaseView that binds a FragmentPager and a BottomNavigationView, both looked up from its
 * inflated layout, to a list of TabBarConfig. setFragments gives the pager one fragment per
 * config, adds one menu item per config whose id and order equal its index, and tints icons and
 * labels by checked state. Picking a tab moves the pager, clears the other tabs' checked state and
 * visibility hint, swaps in their inactive icons, and restores the chosen tab's own icon. A
 * page-change listener updates the hints and the checked tab when the page changes by swiping.
 * Both listeners rely on a menu item's id being its index into the fragment and config lists.
 */
package com.norvario.core.base.pager

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MenuItem
import androidx.core.view.MenuItemCompat
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.norvario.core.R
import com.norvario.core.base.BaseView
import com.norvario.core.manifest.TabBarConfig

class TabBarLayout : BaseView {

    /**
     * Looked up lazily on first use, so these views are found only once the layout has been
     * inflated into this view.
     */
    val pager: FragmentPager by lazy { findViewById<FragmentPager>(R.id.pager) }
    val view: BottomNavigationView by lazy { findViewById<BottomNavigationView>(R.id.tab_bar) }

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )


    fun setFragments(
        tabbarItems: List<TabBarConfig>,
        backgroundColor: Int,
        selectedItemTint: Int,
        itemTint: Int
    ) {
        val frags = tabbarItems.map { it.fragment }
        // Keeps every page alive; for example, four tabs give a limit of 3, so no fragment is
        // dropped when moving between tabs.
        pager.offscreenPageLimit = tabbarItems.size - 1
        // Assigning the list replaces the pager's adapter with one over these fragments.
        pager.fragments = frags
        view.background = ColorDrawable(backgroundColor)

        // ColorStateList uses the first state that matches, so a checked item gets
        // selectedItemTint and any other item gets itemTint.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_checked),
            intArrayOf(-android.R.attr.state_checked)
        )
        val colors = intArrayOf(selectedItemTint, itemTint)
        view.itemIconTintList = ColorStateList(states, colors)
        view.itemTextColor = ColorStateList(states, colors)

        val menu = view.menu
        tabbarItems.forEachIndexed { i, item ->
            val tab: MenuItem = menu.add(0, i, i, item.title)
            // Only a String, loaded as a URL, or a Drawable gives the tab an icon; any other type
            // leaves it without one.
            when (item.icon) {
                is String -> {
                    // SRC_ATOP lets the tint list recolour the loaded image, while DST keeps the
                    // image's own colours.
                    MenuItemCompat.setIconTintMode(
                        tab,
                        if (item.inactiveIconURLUseTint) PorterDuff.Mode.SRC_ATOP else PorterDuff.Mode.DST
                    )
                    // Glide loads asynchronously, so the tab has no icon until the drawable
                    // arrives.
                    Glide.with(mAct).load(item.icon as String).into(object : SimpleTarget<Drawable>() {
                        override fun onResourceReady(
                            drawable: Drawable,
                            transition: Transition<in Drawable>?
                        ) {
                            tab.icon = drawable
                        }
                    })
                }
                is Drawable -> {
                    MenuItemCompat.setIconTintMode(tab, PorterDuff.Mode.SRC_ATOP)
                    tab.icon = item.icon as Drawable
                }
            }

            tab.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
            tab.isVisible = true
        }

        // Returning true lets the navigation view show the item as selected.
        view.setOnItemSelectedListener { item ->
            pager.currentItem = item.itemId
            //set checked and un highlight other tabs
            for (i in 0 until menu.size()) {
                val m = menu.getItem(i)
               if (m != item) {
                   m.isChecked = false
                   // Every page other than the chosen one is marked not visible to the user.
                   frags[i].userVisibleHint = false
                   // The inactive icon replaces the current one only when a URL is given;
                   // otherwise the tab keeps the icon it has.
                   tabbarItems[i].inactiveIconURL?.let {
                       MenuItemCompat.setIconTintMode(
                           m,
                           if (tabbarItems[i].inactiveIconURLUseTint) PorterDuff.Mode.SRC_ATOP else PorterDuff.Mode.DST
                       )
                       Glide.with(mAct).load(it).into(object : SimpleTarget<Drawable>() {
                           override fun onResourceReady(
                               drawable: Drawable,
                               transition: Transition<in Drawable>?
                           ) {
                               m.icon = drawable
                           }
                       })
                   }
            }
            }
            //highlight the selected
            item.isChecked = true
            // The item id is used directly as the index of the chosen fragment.
            frags[item.itemId].userVisibleHint = true

            //set icon for new tab
            when (val icon = tabbarItems[item.itemId].icon) {
                is String -> {
                    // The chosen tab gets its own icon back, since an earlier selection may have
                    // swapped in its inactive icon.
                    MenuItemCompat.setIconTintMode(
                        menu.getItem(item.itemId),
                        if (tabbarItems[item.itemId].inactiveIconURLUseTint) PorterDuff.Mode.SRC_ATOP else PorterDuff.Mode.DST
                    )
                    Glide.with(mAct).load(icon).into(object : SimpleTarget<Drawable>() {
                        override fun onResourceReady(
                            drawable: Drawable,
                            transition: Transition<in Drawable>?
                        ) {
                            menu.getItem(item.itemId).icon = drawable
                       }
                    })
                }
                is Drawable -> {
                    MenuItemCompat.setIconTintMode(
                        menu.getItem(item.itemId),
                        PorterDuff.Mode.SRC_ATOP
                    )
                    menu.getItem(item.itemId).icon = icon
                }
            }
            true
        }

       // When the page changes by swiping, only hints and the checked state are updated here;
       // icons are swapped only by the tab listener.
       pager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
           override fun onPageScrollStateChanged(state: Int) {}

           override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

           override fun onPageSelected(position: Int) {
               // keep fragment visibility and the tab selection in step with the page
               frags.forEachIndexed { i, fragment -> fragment.userVisibleHint = i == position }
               // The page position matches the menu index because each item was added with order
               // equal to its index.
               view.menu.getItem(position).isChecked = true
           }
       })

        // Starts on the first page and asks the navigation view to select the first tab.
        pager.currentItem = 0
        view.selectedItemId = 0
    }

    /**
     * Inflates tab_bar_layout into this view, which provides the pager and tab_bar ids used by the
     * lazy lookups.
     */
    override fun inflate() { BaseView.inflate(
        mAct,
        R.layout.tab_bar_layout, this)
    }
}
