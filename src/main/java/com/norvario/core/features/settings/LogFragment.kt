/*
 * Shows the previous session's log as plain text, read when the view is inflated. The header is
 * set in the constructor, so it is in place before the fragment is shown.
 */
package com.norvario.core.features.settings

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.error.OCVLog
import com.norvario.core.utility.OCVArgs

/**
 * Developer screen: the log of the last session, as OCVLog cached it in the "prefs" file.
 */
class LogFragment : OCVFragment() {

    private val logText by lazy { findViewById(R.id.log_text) as TextView }

    init {
        header = "Last Session Log"
        setHash()
    }

    override fun onViewInflated() {
        // Read each time the view is inflated, so a freshly inflated view shows the log as it is
        // then.
        logText.text = OCVLog.getLastSessionLog(mAct)
    }

    override fun setLayoutID() {
        layoutID = R.layout.log_frag
    }

    override fun onClick(v: View) {
    }

    companion object {

        /**
         * args may be null (Settings opens the log without arguments).
         */
        fun newInstance(mAct: CoordinatorActivity, args: OCVArgs?): BaseFragment {
            val fragment = LogFragment()
            fragment.setCoordinatorAct(mAct)
            val bundle = Bundle()
            // A null args is stored as null under "args".
            bundle.putSerializable("args", args)
            fragment.setArguments(bundle)
            return fragment
        }
    }
}
