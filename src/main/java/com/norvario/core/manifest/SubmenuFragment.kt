/*
 * Shows one submenu of the manifest. onViewInflated looks up the submenu by id, then builds its
 * content in a lifecycle coroutine, handing the builder the players list to fill. onDestroyView
 * releases whatever players the builder added.
 */
package com.norvario.core.manifest

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.google.android.exoplayer2.ExoPlayer
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.manifest.builders.SubmenuBuilder
import com.norvario.core.manifest.builders.SubmenuBuilderGetFeatureListViewGetFeature
import com.norvario.core.manifest.builders.buildSubmenuContent
import com.norvario.core.utility.OCVArgs
import kotlinx.coroutines.launch

/**
 * A submenu screen: the sections of the manifest's submenu that the "submenuID" argument names, built by
 * SubmenuBuilder.buildSubmenuContent. The players of its audio and video sections are released with the view.
 */
class SubmenuFragment : OCVFragment() {

    /**
     * Filled by buildSubmenuContent; owned by this fragment and emptied when the view goes.
     */
    private val players = mutableListOf<ExoPlayer>()

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment = SubmenuFragment()
            fragment.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.setArguments(bundle)
            return fragment
        }
    }

    override fun setLayoutID() {
        layoutID = R.layout.submenu_frag
    }

    override fun onViewInflated() {
        // Without a loaded manifest the screen stays blank with no message.
        val manifest = (mAct as ManifestActivity).manifest ?: return
        val submenuID = arguments["submenuID"] as String?
        val submenu = manifest.submenus?.get(submenuID)
        // A missing submenu id, an unknown submenu or one with no sections shows a toast and
        // builds nothing, which also makes the later submenu!! hold.
        if (submenu?.sections.isNullOrEmpty()) return mAct.displayToast("This menu is empty.")
        val builder = SubmenuBuilder()
        // lifecycleScope cancels the build if the fragment is destroyed before it finishes.
        lifecycleScope.launch {
            builder.buildSubmenuContent(
                mAct, submenu!!, findViewById(R.id.submenu_base), findViewById(R.id.submenu_linear),
                findViewById(R.id.submenu_background), submenuID, SubmenuBuilderGetFeatureListViewGetFeature(manifest, builder, mAct),
                players, arguments["title"] as String? ?: ""
            )
        }
    }

    override fun onDestroyView() {
        // Releasing frees each player's resources and stops its playback; clearing lets a rebuilt
        // view start from an empty list.
        players.forEach { it.release() }
        players.clear()
        super.onDestroyView()
    }

    override fun onClick(v: View?) {}
}
