/*
 * Draws a favorited department as a white rounded card. When the department has a push
 * registration, the card also shows one toggle per push channel. Tapping the card body starts a
 * public login for the department. Tapping the star asks the view model to show a delete dialog
 * for it. While newEditFlag is true, a red minus button beside the card unfavorites the
 * department, drops it from the cache and push registrations, and re-sorts the list.
 * FavoriteCardSwitches gathers the view model's channels for the department and binds each one to
 * a Switch whose state is passed back to the view model.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norvario.core.R
import com.norvario.core.base.coordinators.PermissionCoordinator
import com.norvario.core.components.BasicSpacer
import com.norvario.core.manifest.ManifestActivity

/**
 * The card takes 90% of the row width, which leaves room for the optional minus button; the outer
 * Row centers both vertically.
 */
@Composable
fun LocationFavoriteManifestCard(
    deptClass: AllInOneDepartment,
    mAct: ManifestActivity,
    newEditFlag: MutableState<Boolean>,
    vm: AllInOneViewModel
){
    BasicSpacer(15)
    Row(
        modifier = Modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The keyboard is hidden before allInOnePublicLogin runs, with the department id, null and
        // true as its arguments.
        Box(modifier = Modifier
            .clip(RoundedCornerShape(15.dp))
            .background(Color.White)
            .fillMaxWidth(0.9f)
            .clickable { mAct.hideKeyboard(); mAct.allInOnePublicLogin(deptClass.id, null, true) }
            .padding(6.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The star has its own clickable, so a tap on it opens the delete dialog and does
                // not reach the card's login handler.
                Icon(painter = painterResource(R.drawable.ic_star),
                    contentDescription = "star",
                    modifier = Modifier.clickable { vm.showDeleteDepartmentDialog.value = true; vm.setDepartmentToDelete(deptClass) },
                    tint = Color(android.graphics.Color.parseColor("#DECD00"))
                )
                BasicSpacer(8)
                Column(verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The text column and image split the row 0.75 to 0.25; with no image, the
                        // weighted column fills the whole remaining width.
                        Column(
                            modifier = Modifier.weight(0.75f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                text = deptClass.title,
                                modifier = Modifier.padding(5.dp),
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                text = deptClass.subtitle,
                                modifier = Modifier.padding(5.dp),
                                color = Color.DarkGray,
                                fontSize = 16.sp
                            )
                            // The permission check runs on every recomposition, so the distance
                            // line appears only while requestLocationPermissions returns true.
                            if (PermissionCoordinator.getInstance().requestLocationPermissions()) {
                                Text(
                                    text = "${deptClass.formattedDistance.value} miles away",
                                    modifier = Modifier.padding(5.dp),
                                    color = Color.DarkGray,
                                    fontSize = 16.sp
                                )
                            }
                        }
                        // The image is loaded asynchronously from the URL only when the department
                        // has one.
                        deptClass.image?.let { url ->
                            AsyncImage(
                                model = url,
                                contentDescription = "Image for ${deptClass.title}",
                                modifier = Modifier
                                    .fillMaxHeight()
                                    .weight(0.25f)
                                    .padding(horizontal = 10.dp, vertical = 5.dp)
                            )
                        }
                    }
                    // The divider and switches are shown only when checkPushRegistration returns
                    // true for this department.
                    if (vm.checkPushRegistration(deptClass)) {
                        Divider(modifier = Modifier.padding(horizontal = 5.dp),
                            thickness = 1.dp,
                            color = Color.Black)
                        FavoriteCardSwitches(deptClass, mAct, vm)
                    }
                }
            }
        }
        // Because newEditFlag.value is read here, flipping the flag recomposes the card and shows
        // or hides the remove button.
        if (newEditFlag.value) {
            BasicSpacer(4)
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .size(25.dp)
                    .background(Color.Red)
                    .clickable {
                        // The favorite flag is cleared first, then the cache entry and push
                        // registration are removed, and the list is re-sorted last. The
                        // registration call gets null as its channel name, where each switch
                        // passes its own channel name.
                        deptClass.isFavorite.value = false
                        vm.removeFavoriteFromCache(deptClass.id)
                        vm.removePushRegistration(mAct, deptClass, null)
                        vm.sortDepartmentList()
                    },
                contentAlignment = Alignment.Center
            ) {
                Text(text = "-", color = Color.White)
            }
            BasicSpacer(4)
        }
    }
}

@Composable
fun FavoriteCardSwitches(
    dept: AllInOneDepartment,
    mAct: ManifestActivity,
    vm: AllInOneViewModel
) {
    // The remembered list survives recomposition and only grows. The contains check keeps a
    // channel that is already present from being added again.
    val list = remember { mutableListOf<AllInOnePublicPushConfig>() }
    // The !! means pushChannelList must be non-null whenever this composable runs, or it throws.
    // The scan repeats on every recomposition.
    vm.pushChannelList!!.forEach { pushChannel ->
        if (pushChannel.departmentID == dept.id && !list.contains(pushChannel)) {
            list.add(pushChannel)
        }
    }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        // Entries were already filtered by departmentID, so this check repeats the same condition.
        list.forEach { pushChannel ->
            if (dept.id == pushChannel.departmentID) {
                // The switch state is seeded once from isRegistered and kept across
                // recompositions. Later changes to isRegistered do not reset it.
                val switchCheckedState = remember { mutableStateOf(pushChannel.isRegistered) }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The channel name takes 0.8 of the row's weight; the Switch keeps its natural
                    // width.
                    Text(pushChannel.pushChannelName, modifier = Modifier.weight(0.8f))
                    Switch(
                        checked = switchCheckedState.value,
                        onCheckedChange = { isChecked ->
                            if (isChecked) {
                                // The toggle updates the UI state before calling the view model.
                                // The same state object is passed along so addPushRegistration can
                                // write to it.
                                switchCheckedState.value = true
                                vm.addPushRegistration(mAct, dept, pushChannel.pushChannelName, switchCheckedState)
                            } else {
                                // Unchecking clears the state and then removes the registration
                                // for this single channel.
                                switchCheckedState.value = false
                                vm.removePushRegistration(mAct, dept, pushChannel.pushChannelName)
                            }
                        }
                    )
                    BasicSpacer()
                }
            }
        }
    }
}
