/*
 * Fills a LinearLayout with one full-width button per detail entry and wires each button's click
 * to a manifest feature. The entries come from up to three sources that are merged into one list
 * before any view is built. Each click resolves its feature at click time from the activity's
 * current manifest. Form features open a FormFragment through FragmentCoordinator; every other
 * feature goes to ManifestActionRunner.
 */
package com.norvario.core.manifest.builders

import android.graphics.Color
import android.util.Pair
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.norvario.core.R
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.features.form.FormFragment
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.DetailButton
import com.norvario.core.models.DetailButtonsArrayItem
import com.norvario.core.models.FeatureObject
import com.norvario.core.models.OffenderWatchExtraItem
import com.norvario.core.models.SingleDetailButton
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.overrideColor

fun createDetailButtons(
    mAct: CoordinatorActivity,
    buttonsArea: LinearLayout,
    detailButtons: List<DetailButtonsArrayItem>?,
    singleDetailButton: SingleDetailButton?,
    offenderFeedDetailButtons: OffenderWatchExtraItem?,
    formDetailID: String?,
    autofillFieldValue: String?
) {
    // List buttons come first, and the single button is used only when that list is null or empty.
    // Feed buttons are always appended last; e.g. two list buttons plus three feed buttons give
    // five, and the single button is dropped.
    val buttons = mutableListOf<DetailButton>()
    detailButtons?.let { buttons.addAll(it) }
    if (buttons.isEmpty() && singleDetailButton != null) {
        buttons.add(singleDetailButton)
    }
    offenderFeedDetailButtons?.buttons?.let { buttons.addAll(it) }

    // Clearing first makes a repeat call replace the old buttons instead of stacking new ones
    // under them.
    buttonsArea.removeAllViews()
    buttonsArea.visibility = View.VISIBLE

    for (buttonInfo in buttons) {
        val button = Button(mAct)
        button.text = buttonInfo.detailTitle
        button.setBackgroundColor(Color.parseColor(buttonInfo.detailBackgroundColor))
        button.setTextColor(Color.parseColor(buttonInfo.detailTextColor))
        button.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        buttonsArea.addView(button)
        // Every button, including the last, is followed by a 12-unit spacer from SubmenuBuilder.
        buttonsArea.addView(SubmenuBuilder().getVerticalSpacer(mAct, 12))

        // The rounded drawable replaces the plain color set above, so the background color is
        // applied again to the new drawable through overrideColor.
        button.setBackgroundResource(R.drawable.rounded_appcolor)
        val backgroundTint = button.background!!
        backgroundTint.overrideColor(Color.parseColor(buttonInfo.detailBackgroundColor))

        button.setOnClickListener {
            val manifest = (mAct as ManifestActivity).manifest
            // A String is looked up as a key in the manifest's features map, and any other value
            // is used only if it is a FeatureObject. If neither gives a feature, the click does
            // nothing.
            val feature = (when (buttonInfo.detailFeatureOrID) {
                is String -> manifest?.features?.get(buttonInfo.detailFeatureOrID as String)
                else -> buttonInfo.detailFeatureOrID as? FeatureObject
            }) ?: return@setOnClickListener

            // For form features a non-empty formDetailID takes priority over the feature's url as
            // the form to open, and the button's passthrough field ID travels with
            // autofillFieldValue.
            if (feature.type == "5" || feature.type == "form") {
                val subtypesCopy = ArrayList<String>(feature?.subtypes?.filterNotNull() ?: emptyList())
                FragmentCoordinator.getInstance().newFragment(
                    FormFragment.newInstance(
                        OCVArgs(
                            Pair("title", "Submission"),
                            Pair("form", if (formDetailID.isNullOrEmpty()) feature.url else formDetailID),
                            Pair("formAutofillFieldID", buttonInfo.detailFormPassthroughFieldID),
                            Pair("autofillFieldValue", autofillFieldValue),
                            Pair("subtypes", subtypesCopy),
                            Pair("toolbar", true)
                        ),
                        mAct
                    )
                )
            } else {
                // Every type other than "5" or "form" is handed to the runner together with the
                // manifest it was resolved from.
                ManifestActionRunner.getInstance().runFeature(manifest, feature)
            }
        }
    }
}
