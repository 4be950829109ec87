/*
 * Lays out the body of the delete-favorite dialog: a bold title, a question naming the department
 * held in the view model, and then Delete and Cancel rows separated by dividers. Taps are handled
 * by separate click objects. The confirm handler gets both the view model and the activity, while
 * the cancel handler gets only the view model. The view model must already hold departmentToDelete
 * before this is composed.
 */
package com.norvario.core.features.all_in_one

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norvario.core.manifest.ManifestActivity

class DeleteFavoriteDialogCardContent(
    private val vm: AllInOneViewModel,
    private val mAct: ManifestActivity
): @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Remove Department",
                fontWeight = FontWeight.Bold
            )
            // The !! throws a NullPointerException when departmentToDelete is null, so this dialog
            // can only be shown after the view model has a department set.
            Text(
                text = "Do you want to unfavorite ${vm.departmentToDelete!!.title}?",
                modifier = Modifier.padding(0.dp, 8.dp),
                textAlign = TextAlign.Center

            )
            Divider(color = Color.DarkGray, thickness = 1.dp)
            // clickable comes before padding, so the 10dp vertical padding falls inside the tap
            // area. The whole full-width row responds to taps, not just the glyphs.
            Text(
                text = "Delete",
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = DeleteFavoriteConfirmClick(vm, mAct))
                    .padding(0.dp, 10.dp),
                color = Color(android.graphics.Color.parseColor("#F64951")),
                fontSize = 16.sp,
                textAlign = TextAlign.Center
            )
            Divider(color = Color.DarkGray, thickness = 1.dp)
            // This row uses the same modifier order as Delete, so both rows have equal tap areas.
            // Only the view model reaches the cancel handler.
            Text(
                text = "Cancel",
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = DeleteFavoriteCancelClick(vm))
                    .padding(0.dp, 10.dp),
                color = Color(android.graphics.Color.parseColor("#0645AD")),
                fontSize = 16.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
