/*
 * Shows a fixed set of eight logo rows, each of which opens its own web address when tapped. A
 * local item list is built on each onViewInflated call. For each entry, one row layout is
 * inflated, given the entry's drawable and accessibility description, and appended to a container.
 * A tap on a row goes to the transaction coordinator singleton with that row's link. The factory
 * differs from the feedback screen's only in taking the args first and being callable statically
 * from Java.
 */
package com.norvario.core.features.settings

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.utility.OCVArgs

class VerticalsFragment : OCVFragment() {

    override fun onViewInflated() {

        // The list order is the order in which rows are appended to the container.
        val verticals = listOf(
            VerticalsItem(
                R.drawable.ocv_logo_sheriff,
                "https://www.agency-alpha.example",
                "Agency Alpha.example"
            ),
            VerticalsItem(
                R.drawable.ocv_logo_police,
                "https://www.agency-bravo.example",
                "Agency Bravo.example"
            ),
            VerticalsItem(
                R.drawable.ocv_logo_public_health,
                "https://www.agency-charlie.example",
                "Agency Charlie.example"
            ),
            VerticalsItem(
                R.drawable.ocv_logo_fire,
                "https://www.agency-delta.example",
                "Agency Delta.example"
            ),
            VerticalsItem(
                R.drawable.ocv_logo_ema,
                "https://www.agency-echo.example",
                "Agency Echo.example"
            ),
            VerticalsItem(
                R.drawable.ocv_logo_gov,
                "https://agency-foxtrot.example",
                "Agency Foxtrot.example"
            ),
            VerticalsItem(
                R.drawable.utility_app,
                "https://www.agency-golf.example",
                "Agency Golf.example"
            ),
            VerticalsItem(
                R.drawable.ocv_logo_apps,
                "https://www.vendor-hub.example",
                "Vendor Apps"
            )
        )

        // Despite its name this is the container that receives the rows, not an inflater.
        val verticalInflater = findViewById(R.id.vertical_container) as LinearLayout

        verticals.forEach { item ->
            val view = layoutInflater.inflate(R.layout.verticals_item, null)
            val verticalImage = view.findViewById<ImageView>(R.id.vertical_image)

            verticalImage.setImageDrawable(resources.getDrawable(item.imageRes))

            // Each listener captures its own item, so tapping the third row opens the third
            // entry's link.
            view.setOnClickListener {
                TransactionCoordinator.getInstance().openLink(item.link)
            }

            // Set on the whole row so accessibility services announce the description for the
            // otherwise image-only row.
            view.contentDescription = item.description

            verticalInflater.addView(view)
        }

    }

    override fun setLayoutID() {

        layoutID = R.layout.verticals_frag
    }

    override fun onClick(v: View?) {

    }

    /**
     * Plain holder of drawable id, link and description; being inner, each instance also keeps a
     * reference to the enclosing fragment.
     */
    inner class VerticalsItem(val imageRes: Int, val link: String, val description: String)

    companion object {

        /**
         * Lets Java callers use VerticalsFragment.newInstance(args, act) without going through the
         * Companion object.
         */
        @JvmStatic
        fun newInstance(args: OCVArgs, mAct: CoordinatorActivity): BaseFragment {

            val fragment = VerticalsFragment()

            fragment.setCoordinatorAct(mAct)

            val bundle = Bundle()
            bundle.putSerializable("args", args)

            fragment.setArguments(bundle)

            return fragment
        }
    }
}
