/*
 * Renders the header row of a lazy list. The "Your Agencies" label sits on the left and an "Edit"
 * link on the right. Tapping Edit runs EditAgenciesClick, which is built from the fragment.
 */
package com.norvario.core.features.all_in_one

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign

import com.norvario.core.components.BasicSpacer

class LocationManifestListEditRow(
    private val fragment: AllInOneFragment,
): @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The spacer is emitted before the Row in the same item scope, so both belong to one lazy
        // item.
        BasicSpacer(5)
        // The row spans 88% of the available width. Its Top alignment is overridden by each
        // child's own CenterVertically alignment.
        Row(
            modifier = Modifier.fillMaxWidth(.88f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = "Your Agencies",
                modifier = Modifier.align(Alignment.CenterVertically),
                textAlign = TextAlign.Start
            )
            // The weighted spacer takes all the leftover width. This pushes "Edit" to the right
            // end of the 88% row.
            Spacer(modifier = Modifier.weight(1f))
            // There is no padding after clickable, so the tap target is only the text bounds.
            Text(
                text = "Edit",
                modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .clickable(onClick = EditAgenciesClick(fragment)),
                color = Color(AndroidColor.parseColor("#0645AD")),
                textAlign = TextAlign.End
            )
        }
    }

}
