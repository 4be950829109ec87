/*
 * Draws a vertical stack of floating action buttons, coloured from the app manifest's nav bar
 * colours. If cached completed forms exist, a share-icon button comes first and runs
 * ContinueCachedFormAction with those forms and the feed. A spacer follows it. The plus-icon
 * button is always drawn and runs StartNewFormAction with the view model and the goToAddScreen
 * callback. Colours are parsed from manifest strings on every composition. The cast and the !!
 * need fragment.mAct to be a ManifestActivity whose parser holds a loaded manifest.
 */
package com.norvario.core.features.dynamic_asset_tracker

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.norvario.core.R
import com.norvario.core.components.BasicSpacer
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.DATCompletedForm
import com.norvario.core.models.DynamicAssetTrackerFeed

@Composable
fun EquipmentScreenContent(
    cachedValues: List<DATCompletedForm>?,
    fragment: DynamicAssetTrackerFragment,
    feed: DynamicAssetTrackerFeed,
    viewModel: DynamicAssetTrackerViewModel,
    goToAddScreen: () -> Unit
) {
    Column {
        // A null list and an empty list both hide the share button and its spacer, so only the
        // plus button shows.
        if (cachedValues !== null && cachedValues.isNotEmpty()) {
            FloatingActionButton(
                onClick = ContinueCachedFormAction(
                    fragment,
                    cachedValues,
                    feed
                ),
                containerColor = Color(
                    color = android.graphics.Color.parseColor((fragment.mAct as ManifestActivity).parser.appManifest!!.navBarColor)
                ),
                content = {
                    Icon(
                        painter = painterResource(R.drawable.share),
                        contentDescription = "share icon",
                        modifier = Modifier.size(25.dp),
                        tint = Color(color = android.graphics.Color.parseColor((fragment.mAct as ManifestActivity).parser.appManifest!!.navBarTextColor))
                    )
                }
            )

            // The gap is added only together with the share button, so a lone plus button has no
            // space above it.
            BasicSpacer(size = 10)
        }

        // This button is drawn whatever the cache holds, so a new form can always be started.
        FloatingActionButton(
            onClick = StartNewFormAction(
                viewModel,
                goToAddScreen
            ),
            containerColor = Color(
                color = android.graphics.Color.parseColor((fragment.mAct as ManifestActivity).parser.appManifest!!.navBarColor)
            ),
            content = {
                Icon(
                    painter = painterResource(R.drawable.moreplus),
                    contentDescription = "plus icon",
                    modifier = Modifier.size(25.dp),
                    tint = Color(color = android.graphics.Color.parseColor((fragment.mAct as ManifestActivity).parser.appManifest!!.navBarTextColor))
                )
            }
        )
    }
}
