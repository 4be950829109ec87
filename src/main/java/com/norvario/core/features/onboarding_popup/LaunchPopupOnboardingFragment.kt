/*
 * Shows a list of launch popups as swipeable pages in a ViewPager2, with Next and Previous buttons
 * and a "position/total" counter. onViewInflated reads the popup list and then calls buildView, so
 * popups is set before anything reads it. The inner adapter builds each page as an
 * OnboardingFragment. A page-change callback relabels and rebinds the buttons for each selected
 * position. On the last page, or the only one, Next stores a shown flag through
 * TransactionCoordinator, asks the ManifestActivity to continue and hides the container layout.
 */
package com.norvario.core.features.onboarding_popup

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.PopupObject
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair
import com.norvario.core.utility.overrideColor

class LaunchPopupOnboardingFragment: OCVFragment() {

    /**
     * Each view is looked up lazily on first use, so none may be touched before the layout is
     * inflated.
     */
    private val viewPager by lazy{findViewById<ViewPager2>(
        R.id.onboarding_view_pager
    )}
    private val nextButton by lazy{findViewById<Button>(
        R.id.onboarding_next_button
    )}
    private val previousButton by lazy{findViewById<Button>(
        R.id.onboarding_previous_button
    )}
    private val progressIndicator by lazy{findViewById<TextView>(
        R.id.onboarding_progress_indicator
    )}
    /**
     * popups drives the page count, the counter and every button decision, and it is dereferenced
     * with !! throughout buildView.
     */
    private var data: StaticOnboardingPopupFeed? =null
    private var popups: List<PopupObject>? = null



    fun getData(): StaticOnboardingPopupFeed? {
        return data
    }

    fun setData(data: StaticOnboardingPopupFeed?) {
        this.data = data
    }

    fun getPopups(): List<PopupObject>? {
        return popups
    }

    fun setPopups(popups: List<PopupObject>?) {
        this.popups = popups
    }



    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment: BaseFragment = LaunchPopupOnboardingFragment()
            fragment.coordinatorAct = activity
            val bundle = Bundle().apply {
                putSerializable(
                    "args", args
                )
            }
            fragment.setArguments(bundle)
            return fragment
        }
    }
    override fun onViewInflated() {
        // This is assigned before buildView because buildView dereferences popups immediately.
        this.popups = arguments.get("popups") as List<PopupObject>
        buildView()
    }

    fun buildView() {
        mAct.unblockLoadingChanges()
        mAct.stopLoading()

                // A single popup needs no counter. With two or more, the counter starts at 1/size,
                // for example "1/3" for three popups.
                if(popups!!.size > 1){
                    this.progressIndicator.text = "1/${popups!!.size}"
                }
                else{
                    progressIndicator.visibility = View.GONE
                }
                // The cast requires the host to be a ManifestActivity, and parseColor throws if
                // primaryHex is not a valid colour string.
                nextButton.background.overrideColor(Color.parseColor((mAct as ManifestActivity).manifest!!.primaryHex))
                previousButton.background.overrideColor(Color.parseColor((mAct as ManifestActivity).manifest!!.primaryHex))

                val container = OnboardingContainerAdapter(mAct, popups!!)
                viewPager.adapter = container
                // With saving disabled, the pager does not restore its own state.
                viewPager.isSaveEnabled = false

                viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback(){
                    override fun onPageSelected(position: Int) {
                        progressIndicator.text = "${position+1}/${popups!!.size}"
                        // The listeners are replaced on every selection so they capture the
                        // current position: on zero-based page 1 of 4, Next moves to page 2 and
                        // Previous to page 0.
                        nextButton.setOnClickListener {
                            viewPager.currentItem = position+1
                        }
                        previousButton.setOnClickListener {
                            viewPager.currentItem = position-1
                        }
                        super.onPageSelected(position)
                        val layout = findViewById<ConstraintLayout>(R.id.onboarding_constraint_layout)
                        // The position == 0 branch is checked first, so a lone popup gets its
                        // dismiss action here rather than in the last-page branch.
                        if (position == 0) {
                            if(popups!!.size == 1){
                                nextButton.text = popups!![position].popupDismissText

                                // This replaces the generic Next handler set above. It stores
                                // hasShown = true under "OnboardingLaunchPopup", then proceeds and
                                // hides the layout.
                                nextButton.setOnClickListener {
                                    TransactionCoordinator.getInstance().cache("OnboardingLaunchPopup", "hasShown", true)
                                    (mAct as ManifestActivity).proceedFromLaunchPopup()
                                    layout.visibility = View.GONE
                                }
                            }
                            else{
                                nextButton.text = "Next"
                            }
                            previousButton.visibility = View.GONE

                        } else if (position == popups!!.size - 1) {
                            // On the last page, Next becomes the dismiss button and uses that
                            // popup's dismiss text.
                            nextButton.text = popups!![position].popupDismissText
                            nextButton.setOnClickListener {
                                TransactionCoordinator.getInstance().cache("OnboardingLaunchPopup", "hasShown", true)
                                (mAct as ManifestActivity).proceedFromLaunchPopup()
                                layout.visibility = View.GONE
                            }
                            previousButton.visibility = View.VISIBLE
                        } else {
                            // Middle pages keep the generic Next handler set above and show both
                            // buttons.
                            previousButton.visibility = View.VISIBLE
                            nextButton.text = "Next"
                        }
                    }
                })
    }

    override fun setLayoutID() {
        layoutID = R.layout.onboarding_container_fragment
    }

    override fun onClick(v: View?) {

    }

    /**
     * Pages are created on demand by position, each receiving its popup and this fragment's
     * usesToolbar value.
     */
    inner class OnboardingContainerAdapter(val mAct: CoordinatorActivity, val popupsList: List<PopupObject>):
        FragmentStateAdapter(mAct){
        override fun getItemCount(): Int {
            return popupsList.size
        }

        override fun createFragment(position: Int): Fragment {
            return OnboardingFragment.newInstance(
                OCVArgs(
                    SerialPair("popupObject", popupsList[position]),
                   SerialPair("toolbar", usesToolbar)
                ),
                mAct
            )
        }

    }
}
