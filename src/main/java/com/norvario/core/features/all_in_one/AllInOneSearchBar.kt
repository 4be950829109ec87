/*
 * Draws the main search field of the all-in-one screen and, while it is empty, a QR scanner
 * button. The field keeps no text of its own: each edit goes out through searchState, and the
 * caller must pass the new text back in as value. Tapping the QR icon asks the permission
 * coordinator for camera access and then opens a dialog that hosts a ScannerView. A decoded code
 * either marks a matching department from the view model as favourite and opens it, or it goes to
 * the activity's private login. Once the query has text, the trailing icon clears it instead.
 */
package com.norvario.core.features.all_in_one

import android.Manifest
import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.norvario.core.R
import com.norvario.core.base.coordinators.PermissionCoordinator
import com.norvario.core.manifest.ManifestActivity
import de.klimek.scanner.ScannerView

/**
 * newEditFlag is state shared with the caller, and a successful department scan sets it to false.
 * mAct must already have originalLoginObject set, because the trailing icon reads it with !! and
 * throws a NullPointerException if it is null.
 */
@Composable
fun SearchBarMain(
    value: String = "",
    searchState: (String) -> Unit,
    mAct: ManifestActivity,
    newEditFlag: MutableState<Boolean>,
    vm: AllInOneViewModel) {

    val manager = LocalFocusManager.current
    val shape = RoundedCornerShape(10.dp)
    // Every container colour is onPrimary and every indicator line is transparent, so the field
    // looks the same whether it is focused, unfocused or disabled.
    val colors = TextFieldDefaults.colors(
        focusedContainerColor = MaterialTheme.colorScheme.onPrimary,
        unfocusedContainerColor = MaterialTheme.colorScheme.onPrimary,
        disabledContainerColor = MaterialTheme.colorScheme.onPrimary,
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent,
        disabledIndicatorColor = Color.Transparent
    )
    // The Done key does not submit anything, because the query has already reached searchState on
    // each keystroke.
    val options = KeyboardOptions(imeAction = ImeAction.Done)
    // Done only clears focus from the field.
    val actions = KeyboardActions(onDone = { manager.clearFocus() })

    TextField(
        value = value,
        onValueChange = searchState,
        modifier = Modifier
            .fillMaxWidth(.9f)
            .shadow(elevation = 10.dp),
        label = { Text("Search") },
        leadingIcon = {
            Icon(
                imageVector = Icons.Filled.Search,
                contentDescription = "search"
            )
        },
        trailingIcon = {
            if (value.isEmpty()) {
                //QR Code Scanner
                if (!mAct.originalLoginObject!!.subtypes.contains("noQR")) {
                    // This icon appears only when the query is empty and the login subtypes do not
                    // contain noQR.
                    Icon(
                        painter = painterResource(R.drawable.qr_scan_icon),
                        contentDescription = "qrCode",
                        modifier = Modifier
                            .size(25.dp)
                            .clickable {
                                // The dialog is built only when requestPermissionWithForce returns
                                // true. Otherwise the else branch shows a toast and scanning never
                                // starts.
                                if (PermissionCoordinator.getInstance().requestPermissionWithForce(
                                        PermissionCoordinator.getRequestCode(
                                            Manifest.permission.CAMERA
                                        )
                                    )
                                ) {
                                    // Each tap creates a new Dialog and inflates a fresh layout.
                                    // The card is then tinted with the activity's app colour, and
                                    // the header uses its contrast colour.
                                    val qrDialog = Dialog(mAct, R.style.OCVAlertDialog)
                                    val qrContainer = LayoutInflater.from(mAct)
                                        .inflate(R.layout.qr_code_scanner_no_code, null, false)
                                    qrContainer.findViewById<View>(R.id.qr_scanner_dismiss)
                                        .setOnClickListener {
                                            qrDialog.dismiss()
                                        }
                                    (qrContainer.findViewById(R.id.qr_scanner_container) as CardView).setCardBackgroundColor(
                                        mAct.appColor
                                    )
                                    (qrContainer.findViewById(R.id.qr_scanner_header) as TextView).setTextColor(
                                        android.graphics.Color.parseColor(mAct.contrastColorHex)
                                    )
                                    val scannerView =
                                        qrContainer.findViewById<View>(R.id.qr_scanner_camera) as ScannerView
                                    // Stopping the scanner in the dismiss listener covers every
                                    // way the dialog can close: the dismiss button, the dismiss
                                    // after a decode, and any other dismissal.
                                    qrDialog.setOnDismissListener { scannerView.stopScanning() }
                                    qrDialog.setContentView(qrContainer)
                                    qrDialog.show()

                                    // These locals are what the decode callback captures.
                                    val models = vm
                                    val mActs = mAct
                                    val editFlag = newEditFlag
                                    // The callback dismisses the dialog first, so each opened
                                    // dialog handles at most one decoded code before the scanner
                                    // is stopped.
                                    scannerView.setOnDecodedCallback { qrCode: String ->
                                        qrDialog.dismiss()
                                        // The decoded text is matched exactly against department
                                        // ids. For example, a code equal to a listed department's
                                        // id takes the public branch, and any other string,
                                        // including an empty one, falls through to the private
                                        // login.
                                        val matchingDept =
                                            models.immutableDepartmentsList.find { it.id == qrCode }
                                        // For a match, the keyboard is hidden, editing is switched
                                        // off, and the department is flagged as favourite and
                                        // cached. All of this happens before allInOnePublicLogin
                                        // runs with the department's id.
                                        if (matchingDept != null) {
                                            mActs.hideKeyboard()
                                            editFlag.value = false
                                            matchingDept.isFavorite.value = true
                                            models.addFavoriteToCache(matchingDept)
                                            mActs.allInOnePublicLogin(
                                                matchingDept.id,
                                                matchingDept,
                                                true
                                            )
                                        } else {
                                            // An unmatched code is passed to the private login
                                            // twice, together with a callback that shows an
                                            // invalid-code toast. ManifestActivity decides when
                                            // that callback runs and what the boolean arguments
                                            // mean.
                                            mActs.allInOnePrivateLogin(
                                                qrCode,
                                                { mActs.displayToast("Invalid QR code, please try again") },
                                                true,
                                                qrCode,
                                                true,
                                                false
                                            )
                                        }
                                    }
                                    // Scanning starts only after the dialog is showing and the
                                    // decode callback is attached, so any result has a handler.
                                    scannerView.startScanning()
                                } else {
                                    // Without camera permission, no dialog or scanner is created
                                    // for this tap.
                                    mAct.displayToast("Please enable Camera permission to scan codes.")
                                }
                            }
                    )
                }
            } else {
                //Shows the icon with the action to be used
                Icon(
                    painter = painterResource(R.drawable.exit),
                    contentDescription = "qrCode",
                    modifier = Modifier
                        .size(25.dp)
                        .clickable(onClick = remember(searchState) { { searchState("") } })
                )
            }
        },
        singleLine = false,
        maxLines = 1,
        keyboardOptions = options,
        keyboardActions = actions,
        shape = shape,
        colors = colors)
}
