/*
 * Shows a modal card that offers three actions on the file held in vm.selectedFile: open its url
 * through an online document viewer, show it in an image dialog, or cancel. Whether the dialog is
 * open is tracked by vm.imageDialogVisible; dismissing the dialog or pressing cancel sets it to
 * false. The header takes the activity's appColor as its background and picks white or black text
 * so the text contrasts with that colour. Gray half-dp boxes separate the buttons.
 */
package com.norvario.core.features.file_gallery

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.norvario.core.R
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.manifest.ManifestActivity

// Labels for the dialog's text buttons.
val lambda1: @Composable RowScope.() -> Unit =
    {
        Text(
            "Download",
            color = Color(0xFF0A84FF),
            fontSize = 17.sp,
            fontWeight = FontWeight.Normal,
        )
    }
/**
 * The "View" label uses the same blue as "Download"; both strings are hardcoded rather than taken
 * from resources.
 */
val lambda2: @Composable RowScope.() -> Unit =
    {
        Text(
            "View",
            color = Color(0xFF0A84FF),
            fontSize = 17.sp,
            fontWeight = FontWeight.Normal,
        )
    }
/**
 * The cancel label is the only one read from string resources, and it is drawn in red to set it
 * apart.
 */
val lambda3: @Composable RowScope.() -> Unit =
    {
        Text(
            stringResource(R.string.cancel),
            color = Color(0xFF8F191C),
            fontSize = 17.sp,
            fontWeight = FontWeight.Normal,
        )
    }

/**
 * Before "Download" is tapped, vm.selectedFile.value must be non-null, because that handler
 * dereferences it with !!.
 */
@Composable
fun ImageDownloadViewDialog(mAct: ManifestActivity, vm: FileGalleryViewModel) {
    // Tapping outside the dialog or pressing back only clears the flag; the dialog closes once its
    // composition reacts to imageDialogVisible.
    Dialog(
        onDismissRequest = {
            vm.imageDialogVisible.value = false
        },

        ) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.background),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),

            ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // isLightColor is asked about appColor: for a dark appColor it returns false and
                // the text is white, for a light one the text is black.
                val textColor = if (!mAct.isLightColor(mAct.appColor)) Color.White else Color.Black
                Text(
                    text = "What would you like to do?",
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            Color(mAct.appColor)
                        )
                        .padding(vertical = 8.dp),
                    color = textColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(0.5.dp)
                        .background(Color.Gray)
                )
                // The file url is appended as is after "url=" in the viewer link. The dialog stays
                // open afterwards because imageDialogVisible is not changed here.
                TextButton(
                    onClick = {
                        TransactionCoordinator.getInstance().openLink("https://docs.google.com/gview?url=${vm.selectedFile.value!!.url}")
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(60.dp),
                    content = lambda1
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(0.5.dp)
                        .background(Color(0xFF9C9C9C))
                )
                // mAct must also be a CoordinatorActivity, or the cast throws. The url is passed
                // on nullable, so a missing selection does not throw here the way it does in
                // Download.
                TextButton(
                    onClick = {
                        val image = vm.selectedFile.value
                        OCVDialog.createImageDialog(mAct as CoordinatorActivity, image?.url)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(60.dp),
                    content = lambda2
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(0.5.dp)
                        .background(Color.Gray)
                )
                // Cancel is the only button that closes the dialog by itself.
                TextButton(
                    onClick = {
                        vm.imageDialogVisible.value = false
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(60.dp),
                    content = lambda3
                )
            }
        }
    }
}
