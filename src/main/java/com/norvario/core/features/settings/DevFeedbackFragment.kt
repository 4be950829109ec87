/*
 * Collects a developer feedback submission made of an email, free text and a contact toggle, and
 * hands it to the API coordinator singleton when the submit button is pressed. The three input
 * views are looked up lazily, so they are resolved from the inflated layout the first time the
 * submit listener reads them. The companion factory attaches the coordinator activity and stores
 * the args under "args" before the fragment is returned.
 */
package com.norvario.core.features.settings

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.utility.OCVArgs

class DevFeedbackFragment : OCVFragment() {

    private val email by lazy { findViewById(R.id.feedback_email) as EditText }
    private val information by lazy { findViewById(R.id.feedback_information) as EditText }
    private val contact by lazy { findViewById(R.id.feedback_switch) as Switch }

    /**
     * Runs at construction, before any view exists, so only the header text and hash are set here.
     */
    init {
        header = "Developer Feedback"
        setHash()
    }

    override fun onViewInflated() {

        (findViewById(R.id.feedback_submit) as Button).setOnClickListener {



            // The trim predicate drops every character at or below a space, so an email of "  \t"
            // becomes empty and blocks submission.
            if (email.text.toString().trim { it <= ' ' }.isEmpty()){

                // The red-stroked background marks the field, and the labelled return exits only
                // the click lambda, so nothing is sent; a later valid press resets it to
                // transparent.
                email.background = mAct.resources.getDrawable(R.drawable.rounded_white_red_stroke)
                mAct.displayToast("Email is required to submit feedback")
                return@setOnClickListener
            } else
                email.setBackgroundColor(Color.TRANSPARENT)


            // The untrimmed email text is sent, and an empty information field is passed through
            // as an empty string.
            APICoordinator.getInstance().submitFeedback(email.text.toString(), information.text.toString(), contact.isChecked)
        }

    }

    override fun setLayoutID() {

        layoutID = R.layout.dev_feedback_frag
    }

    override fun onClick(v: View) {

    }

    companion object {

        fun newInstance(mAct: CoordinatorActivity, args: OCVArgs): BaseFragment {

            val fragment = DevFeedbackFragment()

            fragment.setCoordinatorAct(mAct)

            val bundle = Bundle()
            bundle.putSerializable("args", args)

            fragment.setArguments(bundle)

            return fragment
        }
    }
}
