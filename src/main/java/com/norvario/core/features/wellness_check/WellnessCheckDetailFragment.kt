/*
 * Shows one wellness check in a two-tab pager. onViewInflated colours the tab bar from the
 * activity's nav bar colour and attaches a state pager adapter held in the child fragment manager.
 * The adapter builds each page from this fragment's arguments plus its toolbar flag. The tab
 * layout takes its titles from getPageTitle.
 */
package com.norvario.core.features.wellness_check

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair

/**
 * One recorded wellness check, in two tabs: its result and responses (WellnessDetailInfoFragment)
 * and the user's notes on it (WellnessDetailNotesFragment). Args "title", "item" (the
 * WellnessCheckItem) and "feed" (the feed that names the cached history the notes are saved to).
 */
class WellnessCheckDetailFragment : OCVFragment() {

    val viewPager: ViewPager by lazy { findViewById(R.id.wellness_detail_pager) }
    val tabLayout: TabLayout by lazy { findViewById(R.id.wellness_detail_tabs) }

    override fun setLayoutID() {
        layoutID = R.layout.wellness_check_detail_frag
    }

    override fun onViewInflated() {
        // A light nav bar colour would not show on the white tab bar, so black is used instead.
        val color = if (mAct.isLightColor(mAct.navBarColor)) Color.BLACK else mAct.navBarColor
        // The first argument is the normal text colour and the second the selected one.
        tabLayout.setTabTextColors(Color.BLACK, color)
        tabLayout.setSelectedTabIndicatorColor(color)

        // The pages live in the child fragment manager, tied to this fragment's lifecycle.
        viewPager.adapter = WellnessDetailAdapter(childFragmentManager)
        // Passing true makes the tabs refresh when the adapter's content changes.
        tabLayout.setupWithViewPager(viewPager, true)
    }

    override fun onClick(v: View?) {

    }

    /**
     * Two fixed pages: position 0 is the info tab, position 1 the notes tab. Both get the same
     * item, so notes saved by the notes tab stay on the item the info tab shows, and this screen's
     * toolbar flag, so a page does not hide the toolbar this screen shows.
     */
    private inner class WellnessDetailAdapter(manager: FragmentManager) :
        FragmentStatePagerAdapter(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        /**
         * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed; the other
         * page stays started.
         */
        override fun getCount(): Int = 2

        /**
         * The pager calls this whenever it needs a fresh page, for example after an off-screen
         * page was destroyed, so each call builds new args and a new fragment. Any position other
         * than 0 gives the notes tab.
         */
        override fun getItem(position: Int): Fragment {
            val args = OCVArgs(
                SerialPair("title", arguments.get("title")),
                SerialPair("toolbar", usesToolbar),
                SerialPair("item", arguments.get("item")),
                SerialPair("feed", arguments.get("feed"))
            )
            return if (position == 0) WellnessDetailInfoFragment.newInstance(args, mAct)
            else WellnessDetailNotesFragment.newInstance(args, mAct)
        }

        /**
         * Titles follow the same position rule: 0 is "Info" and anything else is "Notes".
         */
        override fun getPageTitle(position: Int): CharSequence =
            if (position == 0) "Info" else "Notes"
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment = WellnessCheckDetailFragment()
            // The activity is attached before the arguments bundle, the same steps the other
            // screens take through setCoordinatorAct.
            fragment.coordinatorAct = activity
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.setArguments(bundle)
            return fragment
        }
    }
}
