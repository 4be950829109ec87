/*
 * Renders the content of an animated-visibility block: a column aligned to the top and centered
 * horizontally, with the request-agency view above the login list footer. Both views receive the
 * same manifest feed and the fragment's activity.
 */
package com.norvario.core.features.all_in_one

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.MainManifestFeed

internal class LocationManifestListHolder6(
    private val manifest: MainManifestFeed,
    private val fragment: AllInOneFragment
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The fragment's activity must be a ManifestActivity, because both views receive it
            // through an `as` cast that throws otherwise.
            RequestAgencyView(
                irrelevantManifest = manifest,
                mAct = fragment.mAct as ManifestActivity
            )
            LoginListFooterView(
                irrelevantManifest = manifest,
                mAct = fragment.mAct as ManifestActivity
            )
        }
    }
}
