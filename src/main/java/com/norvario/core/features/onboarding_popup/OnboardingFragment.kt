/*
 * Shows one onboarding popup: onViewInflated reads a PopupObject and optional flags from the
 * fragment arguments. It then fills in the title, a description chosen by priority, the
 * description's alignment, detail buttons and an image. When a forced update is requested, it also
 * shows a button that opens the app's store listing. The views are looked up lazily, so each
 * resolves on first use inside onViewInflated.
 */
package com.norvario.core.features.onboarding_popup

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.manifest.builders.createDetailButtons
import com.norvario.core.manifest.runners.ManifestResourceRunner
import com.norvario.core.models.PopupObject
import com.norvario.core.utility.OCVArgs

class OnboardingFragment : OCVFragment() {

    private val image: ImageView by lazy {
        findViewById<ImageView>(R.id.onboarding_image)
    }

    private val title: TextView by lazy {
        findViewById<TextView>(R.id.onboarding_title_text)
    }

    private val description: TextView by lazy {
        findViewById<TextView>(R.id.onboarding_description_text)
    }

    private val detailButtons: LinearLayout by lazy {
        findViewById<LinearLayout>(R.id.onboarding_detail_buttons)
    }

    private val forcedUpdateButton: Button by lazy {
        findViewById<Button>(R.id.forced_update_button)
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            // Links the new fragment to its coordinating activity and stores the serializable args
            // under the "args" key of its argument bundle.
            val fragment = OnboardingFragment()
            fragment.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.setArguments(bundle)
            return fragment
        }
    }

    override fun onViewInflated() {

        // The popupObject entry is required, and a missing entry makes this cast throw; the two
        // optional entries below cast to null instead.
        val popupObject = arguments.get("popupObject") as PopupObject
        val showForcedUpdatePopup = arguments.get("showForcedUpdatePopup") as Boolean?

        // Replaces the popup description when no HTML text is given
        val appInactiveTextOverride = arguments.get("appInactiveTextOverride") as String?

        if(popupObject.htmlText?.isEmpty() == false) {
            // The check above passes only for non-null, non-empty HTML; null or "" falls through
            // to the override, then to popupDesc.
            val htmlAsSpanned = Html.fromHtml(
                popupObject.htmlText,
                Html.FROM_HTML_MODE_LEGACY
            )
            // Trimming drops leading and trailing whitespace, such as the newlines that paragraph
            // tags produce in legacy mode.
            description.text = htmlAsSpanned.trim()
        }
        else if (appInactiveTextOverride?.isEmpty() == false) {
            description.text = appInactiveTextOverride
        }
        else {
            description.text = (popupObject.popupDesc)
        }

        // Only an explicit true shows the button; null or false leaves its visibility as the
        // layout set it.
        if (showForcedUpdatePopup == true) {
            forcedUpdateButton.visibility = View.VISIBLE
            forcedUpdateButton.setOnClickListener {
                // The market URI opens the store app; if no activity handles it, the browser URL
                // for the same package id is tried instead.
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(
                                "market://details?id="
                                        + mAct.packageName
                            )
                        )
                    )
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(
                                "https://play.google.com/store/apps/details?id="
                                        + mAct.packageName
                            )
                        )
                    )
                }
            }
        }

        title.text = popupObject.popupTitle

        // Matching is exact and case-sensitive: "left" gives START, "right" gives END, and null or
        // anything else, such as "Left", centers the text.
        description.gravity = when(popupObject.descAlignment) {
            "left" -> Gravity.START
            "right" -> Gravity.END
            else -> Gravity.CENTER
        }

        createDetailButtons(
            mAct,
            detailButtons,
            popupObject.detailButtons,
            null,
            null,
            null,
            null
        )

        // A remote URL loaded through Glide wins, then a named manifest icon tinted black; with
        // neither, the image view is removed from the layout.
        if (!popupObject.popupImageURL.isNullOrEmpty()) {
            Glide.with(mAct).load(popupObject.popupImageURL).into(image)
        }

        else if (!popupObject.popupImage.isNullOrEmpty()) {
            image.setImageDrawable(ManifestResourceRunner.getInstance().getMenuIcon(popupObject.popupImage))
            image.setColorFilter(Color.parseColor("#000000"))
        }

        else {
            image.visibility = View.GONE
        }

    }

    override fun onClick(view: View) {
    }

    override fun setLayoutID() {
        layoutID = R.layout.onboarding_popup
    }

}
