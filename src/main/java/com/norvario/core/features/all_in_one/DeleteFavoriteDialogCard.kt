/*
 * Wraps the delete-favorite dialog body in a white card with 14dp rounded corners and 8dp
 * elevation. The class is itself a composable lambda, so an instance fits any @Composable () ->
 * Unit slot.
 */
package com.norvario.core.features.all_in_one

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.norvario.core.manifest.ManifestActivity

class DeleteFavoriteDialogCard(
    private val vm: AllInOneViewModel,
    private val mAct: ManifestActivity
): @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // A new content object is built on each recomposition, and the card hands its ColumnScope
        // to that object's invoke.
        Card(
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
            content = DeleteFavoriteDialogCardContent(vm, mAct)
        )
    }

}
