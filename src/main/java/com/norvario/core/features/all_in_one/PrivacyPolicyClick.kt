/*
 * Handles a privacy-policy tap by building a web view fragment and passing it to the shared
 * fragment coordinator as a new fragment.
 */
package com.norvario.core.features.all_in_one

import android.util.Pair
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.features.webview.WebviewFragment
import com.norvario.core.utility.OCVArgs
import java.io.Serializable

internal class PrivacyPolicyClick(private val fragment: AllInOneFragment) : () -> Unit {
    override fun invoke() {
        // The arguments are String-to-Serializable pairs keyed "title" and "link", and the
        // fragment's activity goes in alongside them.
        FragmentCoordinator.getInstance().newFragment(
            WebviewFragment.newInstance(
                OCVArgs(
                    Pair<String, Serializable>("title", "Privacy Policy"),
                    Pair<String, Serializable>("link", "https://app.example/privacyPolicy")
                ), fragment.mAct
            )
        )
    }
}
