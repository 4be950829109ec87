/*
 * Provides the list rows that the department list builds inside a LazyColumn. The header hands its
 * LazyItemScope to the LocationManifestListEditRow holder. The card is a white rounded box, 90%
 * wide and centred, and tapping it takes one of two paths. A department with an access code goes
 * through the fragment's access code dialog by way of the shared selectedDepartment and
 * showAccessCodeDialog states. Any other department is favourited, cached and logged into at once.
 * Text and image share each row by weight, and the distance line and the image appear only when
 * their data exists.
 */
package com.norvario.core.features.all_in_one

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norvario.core.base.coordinators.PermissionCoordinator
import com.norvario.core.components.BasicSpacer
import com.norvario.core.manifest.ManifestActivity

/**
 * The "Your Agencies … Edit" header above the favourites.
 */
@Composable
fun LazyItemScope.locationManifestHeader(fragment: AllInOneFragment) {
    // The holder is a class, so it is invoked with this scope as its argument rather than called
    // as a composable lambda.
    LocationManifestListEditRow(fragment).invoke(this)
}

/**
 * Card of a department that is not a favourite: title, subtitle, distance and image. Tapping it
 * asks for the department's access code when it has one; otherwise the department becomes a
 * favourite and is opened, as a scanned QR code of it does.
 */
@Composable
fun LocationManifestCard(
    department: AllInOneDepartment,
    selectedDepartment: MutableState<AllInOneDepartment>,
    showAccessCodeDialog: MutableState<AccessDialogType>,
    delegate: ManifestActivity,
    newEditFlag: MutableState<Boolean>,
    vm: AllInOneViewModel
) {
    BasicSpacer(15)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(15.dp))
                .background(Color.White)
                .fillMaxWidth(0.9f)
                .clickable {
                    // The keyboard is hidden first so it does not stay open over the dialog or the
                    // next screen.
                    delegate.hideKeyboard()
                    // A null or empty code skips the dialog. The department is stored before the
                    // dialog type is set, so the dialog has it when it opens.
                    if (!department.accessCode.isNullOrEmpty()) {
                        selectedDepartment.value = department
                        showAccessCodeDialog.value = AccessDialogType.DEPARTMENT
                    } else {
                        // Leaves edit mode and marks and caches the favourite before logging in,
                        // so the list already holds it as a favourite if the user comes back.
                        newEditFlag.value = false
                        department.isFavorite.value = true
                        vm.addFavoriteToCache(department)
                        // Logs in publicly with the department's id and passes the department
                        // itself along.
                        delegate.allInOnePublicLogin(department.id, department, true)
                    }
                }
                .padding(6.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The text column takes 0.75 of the width beside an image. With no image it is the
                // only weighted child, so it takes all the width.
                Column(
                    modifier = Modifier.weight(0.75f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = department.title,
                        modifier = Modifier.padding(5.dp),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = department.subtitle,
                        modifier = Modifier.padding(5.dp),
                        color = Color.DarkGray,
                        fontSize = 16.sp
                    )
                    val distance = department.formattedDistance.value
                    // The line appears only for a computed distance and when
                    // requestLocationPermissions returns true; a distance of 7.7 reads "7.7 miles
                    // away".
                    if (distance != null && PermissionCoordinator.getInstance().requestLocationPermissions()) {
                        Text(
                            text = "$distance miles away",
                            modifier = Modifier.padding(5.dp),
                            color = Color.DarkGray,
                            fontSize = 16.sp
                        )
                    }
                }
                // A department with no image gets no image slot at all.
                department.image?.let { url ->
                    AsyncImage(
                        model = url,
                        contentDescription = "Image for ${department.title}",
                        modifier = Modifier
                            .fillMaxHeight()
                            .weight(0.25f)
                            .padding(horizontal = 10.dp, vertical = 5.dp)
                    )
                }
            }
        }
    }
}
