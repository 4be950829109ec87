/*
 * Shows a feature's onboarding popups as swipeable pages and then hands over to the feature's own
 * fragment. onViewInflated takes the popups and feature from the arguments and builds the pager at
 * once when popups are present. When no popups are passed, it reads a cached flag and, unless that
 * flag is true, downloads a popup feed picked by the feature type before building. buildView sets
 * up a page-change callback that rebinds the buttons on each page. On the dismiss page, the next
 * button caches a flag, adds the feature fragment to the child container and hides the onboarding
 * layout.
 */
package com.norvario.core.features.onboarding_popup

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.error.OCVLog
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.FeatureObject
import com.norvario.core.models.PopupObject
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair
import com.norvario.core.utility.overrideColor
import java.io.ObjectInputStream
import java.net.URLEncoder
import kotlin.jvm.JvmStatic

class OnboardingPopupContainer: OCVFragment() {
    /**
     * These views are looked up lazily on first use, so they must not be read before the layout is
     * inflated.
     */
    private val viewPager by lazy { findViewById<ViewPager2>(R.id.onboarding_view_pager) }
    private val nextButton by lazy { findViewById<Button>(R.id.onboarding_next_button) }
    private val previousButton by lazy { findViewById<Button>(R.id.onboarding_previous_button) }
    private val progressIndicator by lazy { findViewById<TextView>(R.id.onboarding_progress_indicator) }
    private val transactionCoordinator = TransactionCoordinator.getInstance()

    /**
     * This is set only when the downloaded feed arrives; it stays null when popups come from the
     * arguments.
     */
    var data: StaticOnboardingPopupFeed? = null
    /**
     * This holds either the argument list or the downloaded feed's list, and buildView
     * dereferences it with !!, so it must be non-null before that call.
     */
    var popups: List<PopupObject>? = null
    var feature: FeatureObject? = null

    companion object {
        @JvmStatic
        fun  newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val frag = OnboardingPopupContainer()
            frag.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            frag.setArguments(bundle)
            return frag
        }
    }

    /**
     * This is empty because every click is handled by the listeners that buildView attaches.
     */
    override fun onClick(v: View?) {}

    /**
     * The adapter gives one page per popup, and each page is an OnboardingFragment that receives
     * its popup and the toolbar flag; FragmentStateAdapter needs mAct cast to FragmentActivity.
     */
    inner class OnboardingContainerAdapter(val mAct: CoordinatorActivity, val popupsList: List<PopupObject>) : FragmentStateAdapter(
        mAct as FragmentActivity
    ) {
        override fun getItemCount(): Int {
            return popupsList.size
        }

        override fun createFragment(position: Int): Fragment {
            return OnboardingFragment.newInstance(OCVArgs(SerialPair("popupObject", popupsList[position]), SerialPair("toolbar", usesToolbar)), mAct) as Fragment
        }
    }

    /**
     * For three popups the indicator starts as "1/3"; with a single popup it is hidden, because
     * that page dismisses straight away.
     */
    fun buildView() {
        if(popups!!.size > 1) {
            progressIndicator.text = "1/${popups!!.size}"
        } else {
            progressIndicator.visibility = View.GONE
        }
        // Color.parseColor throws IllegalArgumentException when the manifest's primaryHex is not a
        // colour string it can parse.
        nextButton.background.overrideColor(Color.parseColor((mAct as ManifestActivity).manifest!!.primaryHex))
        previousButton.background.overrideColor(Color.parseColor((mAct as ManifestActivity).manifest!!.primaryHex))

        val adapter = OnboardingContainerAdapter(mAct, popups!!)

        viewPager.adapter = adapter
        // ViewPager2 does not save or restore its own state here.
        viewPager.isSaveEnabled = false
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                progressIndicator.text = "${position + 1}/${popups!!.size}"
                // The listeners capture this position and are replaced on every selection, so they
                // always move from the current page: on index 1 of 3, next goes to 2 and previous
                // goes to 0.
                nextButton.setOnClickListener { viewPager.currentItem = position + 1 }
                previousButton.setOnClickListener { viewPager.currentItem = position - 1 }
                super.onPageSelected(position)
                val layout = findViewById<ConstraintLayout>(R.id.onboarding_constraint_layout)
                // When only one popup exists, it is both the first and the last page, so next
                // becomes the dismiss button and there is nothing to go back to.
                if(position == 0 && popups!!.size == 1) {
                    nextButton.text = popups!![position].popupDismissText
                    nextButton.setOnClickListener {
                        // Only the last popup's popupShowOnce decides the key; "OnboardingPopup"
                        // is the key name that onViewInflated reads back, while
                        // "OnboardingPopupTemp" is never read in this fragment.
                        if(popups!!.last().popupShowOnce) {
                            transactionCoordinator.cache("OnboardingPopup", feature!!.analyticsName, true)
                        } else {
                            transactionCoordinator.cache("OnboardingPopupTemp", feature!!.analyticsName, true)
                        }

                        // The feature's fragment is resolved through the app manifest held by the
                        // activity's parser.
                        val fragment = ManifestActionRunner.getInstance().getFragmentFromFeature(feature, (mAct as ManifestActivity).parser.appManifest!!, usesToolbar)
                        // The fragment for the feature is added only when the container holds none;
                        // when the state is restored, the child fragment manager has already restored
                        // any fragment added earlier, so adding it again would stack a duplicate.
                        if(childFragmentManager.findFragmentById(R.id.onboarding_fragment_container) == null && fragment != null) {
                            childFragmentManager.beginTransaction().add(R.id.onboarding_fragment_container, fragment).commit()
                        }
                        // Hiding the onboarding layout leaves only the child fragment container's
                        // content in view.
                        layout.visibility = View.GONE
                    }
                    previousButton.visibility = View.GONE
                } else if (position == 0) {
                    nextButton.text = "Next"
                    previousButton.visibility = View.GONE
                }
                else if (position == popups!!.size - 1){
                    nextButton.text = popups!![position].popupDismissText
                    nextButton.setOnClickListener {
                        if(popups!!.last().popupShowOnce) {
                            transactionCoordinator.cache("OnboardingPopup", feature!!.analyticsName, true)
                        } else {
                            transactionCoordinator.cache("OnboardingPopupTemp", feature!!.analyticsName, true)
                        }

                        val fragment = ManifestActionRunner.getInstance().getFragmentFromFeature(feature, (mAct as ManifestActivity).parser.appManifest!!, usesToolbar)
                        if(childFragmentManager.findFragmentById(R.id.onboarding_fragment_container) == null && fragment != null) {
                            childFragmentManager.beginTransaction().add(R.id.onboarding_fragment_container, fragment).commit()
                        }
                        layout.visibility = View.GONE
                    }
                    previousButton.visibility = View.VISIBLE
                } else {
                    nextButton.text = "Next"
                    previousButton.visibility = View.VISIBLE
                }
            }
        })
    }

    override fun setLayoutID() { layoutID = R.layout.onboarding_container_fragment }

    override fun onViewInflated() {
        // These unchecked casts throw if the arguments hold other types under these keys.
        popups = (arguments.get("popups") as List<PopupObject>)
        feature = (arguments.get("featureObject") as FeatureObject)
        // A null or empty list means the popups must come from the cache check and a download.
        if(popups.isNullOrEmpty()) {
            val analyticsName = feature!!.analyticsName
            // For the analyticsName "my feed", the name ends in "_OnboardingPopup_my+feed",
            // because URLEncoder turns spaces into "+".
            val shortName = transactionCoordinator.activity.packageName + "_" + URLEncoder.encode("OnboardingPopup", "UTF-8") + "_" + URLEncoder.encode(analyticsName, "UTF-8")
            var readObj: Any? = null
            // A cached true means the popups were already dismissed for good
            try {
                // If the file is missing or holds something other than a Boolean, the exception is
                // caught and logged, and readObj stays null, so the download goes ahead.
                transactionCoordinator.activity.openFileInput(shortName).use { fis ->
                    ObjectInputStream(fis).use { ois ->
                        readObj = ois.readObject() as Boolean
                    }
                }

            } catch (e: Exception) {
                OCVLog.d("OCV - Caching Error", "Couldn't read cache for " + URLEncoder.encode("OnboardingPopup") + "_" + URLEncoder.encode(analyticsName))
            }
            if(readObj != true) {
            // Each known feature type maps to its own feed; any other type gives an empty string.
            val url = when (feature!!.type) {
                "52" -> {
                    "https://cdn.onboarding.example/apps/APP_ID/public/int_emergencyInfoOnboardingPopups.json"
                }
                "29" -> {
                    "https://cdn.onboarding.example/apps/APP_ID/public/int_tagAlongOnboardingPopups.json"
                }
                "31" -> {
                    "https://cdn.onboarding.example/apps/APP_ID/public/int_assetTrackerOnboardingPopups.json"
                }
                "55" -> {
                    "https://cdn.onboarding.example/apps/APP_ID/public/int_dynamicMedCalcOnboardingPopup.json"
                }
                "56" -> {
                    "https://cdn.onboarding.example/apps/APP_ID/public/int_vendorScannerOnboardingPopup.json"
                }
                "59" -> {
                    "https://cdn.onboarding.example/apps/APP_ID/public/int_bloodPressureCalcOnboardingPopups.json"
                }
                "66" -> {
                    "https://cdn.onboarding.example/apps/APP_ID/public/int_dynamicAssetTrackerOnboardingPopups.json"
                }
                "43" -> {
                    "https://cdn.onboarding.example/apps/APP_ID/public/int_boothTrackerOnboardingPopup.json"
                }
                "65" -> {
                    "https://cdn.onboarding.example/apps/APP_ID/public/int_gameOnboardingPopups.json"
                }
                "68" -> {
                    "https://cdn.onboarding.example/apps/APP_ID/public/int_audioPlaylistOnboardingPopup.json"
                }
                else -> {
                    ""
                }
            }

            // The result comes back through the ReturnDelegate: a non-null feed replaces popups
            // and builds the pager, while a null one is routed to error.
            StaticOnboardingController(mAct!!).download(url, object: ReturnDelegate<StaticOnboardingPopupFeed> {
                override fun receive(value: StaticOnboardingPopupFeed?) {
                    if(value != null) {
                        data = value
                        popups = value.popups as MutableList<PopupObject>
                        buildView()
                    } else {
                        // Inside this object, error resolves to the delegate's own error method
                        // rather than Kotlin's standard error function, so the fallback below runs
                        // instead of an exception being thrown.
                        error("StaticOnboardingPopupFeed Request Returned Null")
                    }
                }

                override fun error(error: String) {
                    OCVLog.e("OCV - Key not found", error)
                    // Without popups the feature itself is shown, as after a temporary dismissal.
                    transactionCoordinator.cache("OnboardingPopupTemp", feature!!.analyticsName, true)
                    val fragment = ManifestActionRunner.getInstance().getFragmentFromFeature(feature, (mAct as ManifestActivity).parser.appManifest!!, usesToolbar)
                    if(childFragmentManager.findFragmentById(R.id.onboarding_fragment_container) == null && fragment != null) {
                        childFragmentManager.beginTransaction().add(R.id.onboarding_fragment_container, fragment).commit()
                    }
                    // The layout is looked up here rather than through a field, and hiding it
                    // matches the dismissal path in buildView.
                    findViewById<ConstraintLayout>(R.id.onboarding_constraint_layout).visibility = View.GONE
                }
            })
            }
        } else {
            // The popups from the arguments are used directly, with no cache check or download.
            buildView()
        }
    }
}
