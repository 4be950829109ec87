/*
 * A ViewPager that shows a list of BaseFragment pages and ignores touch paging unless swipeable is
 * set. Each constructor, and each assignment to fragments, installs a new
 * FragmentStatePagerAdapter built on the child fragment manager from the FragmentCoordinator
 * singleton. The inner adapter reads the outer fragments list directly for both its count and its
 * items, so a fresh adapter makes the pager rebuild from the current list.
 */
package com.norvario.core.base.pager

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.coordinators.FragmentCoordinator

class FragmentPager : ViewPager{

    /**
     * Fragment Pager can update it's fragments
     * by updateing it's adapters' fragmentManager to the childFragmentManager.
     * This will allow sub-fragments to load, otherwise, it will crash.
     *
     */
    var fragments: List<BaseFragment> = listOf()
        set(o) {
            // The list is stored before the adapter is replaced, so the new adapter's getCount
            // already sees the new size.
            field = o
            adapter = FragmentPagerAdapter(FragmentCoordinator.getInstance().childFragmentManager)
        }

    /**
     * Defaults to false, so pages change only when currentItem is set in code.
     */
    var swipeable = false

    constructor(context: Context) : super(context) {
        adapter = FragmentPagerAdapter(FragmentCoordinator.getInstance().childFragmentManager) //use for init
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        adapter = FragmentPagerAdapter(FragmentCoordinator.getInstance().childFragmentManager) //use for init
    }

    /**
     * Returning false lets every touch pass to the child pages instead of being taken over as a
     * page drag.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return when (swipeable) {
            true -> super.onInterceptTouchEvent(ev)
            false -> false
        }
    }

    /**
     * Returning false means the pager consumes no touch events of its own.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return when (swipeable) {
            true -> super.onTouchEvent(ev)
            false -> false
        }
    }

    /**
     * The !! throws a NullPointerException when the coordinator's child fragment manager is null.
     */
    inner class FragmentPagerAdapter(fm: FragmentManager?) : FragmentStatePagerAdapter(fm!!) {
        override fun getItem(position: Int): Fragment {
           // The adapter's count is fragments.size, so the pager asks only for positions in 0
           // until that size.
           return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

    }

}
