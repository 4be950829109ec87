/*
 * Draws a small developer-mode panel as a Compose column inside an activity. The panel holds a
 * white card labelled "Index" and a gray caption showing the activity's manifest key. Tapping the
 * card builds a new index fragment with a title and toolbar flag and passes it to the fragment
 * coordinator singleton, which takes over the navigation. The activity is needed both to build
 * that fragment and to read the key for the caption.
 */
package com.norvario.core.features.settings.developer_mode

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.features.index.IndexFragment
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair

@Composable
fun DeveloperModeView(mAct: ManifestActivity, vm: DeveloperModeLoginViewModel) {
    // SpaceBetween only spreads the card and caption apart when the column is given more height
    // than they need; otherwise they sit stacked.
    Column(
        modifier = Modifier
            .padding(10.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        // The card that opens the developer index.
        Card(
            modifier = Modifier
                .padding(vertical = 6.dp)
                .fillMaxWidth()
                .clickable {
                    // Because clickable comes after the vertical padding in the modifier chain,
                    // the 6 dp margins above and below the card do not react to taps.
                    FragmentCoordinator.getInstance().newFragment(
                        IndexFragment.newInstance(
                            OCVArgs(
                                SerialPair("title", "Index"),
                                SerialPair("toolbar", true)
                            ), mAct
                        )
                    )
                },
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
        ) {
            // The 16 dp padding on the label is what gives the card its height.
            Text("Index", color = Color.Black, fontSize = 16.sp, modifier = Modifier.padding(16.dp))
        }
        // The key is read from the activity whenever this text is composed.
        Text(
            "Manifest Key | ${mAct.manifestKey}",
            color = Color.Gray,
            fontSize = 12.sp
        )
    }
}
