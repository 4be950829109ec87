/*
 * Supplies the body of the access-code dialog as a composable function object, reading the shared
 * dialog-type and selected-department states on every composition. When the type is CODE, the
 * typed text is treated as a private code and handed to the activity's private login as both key
 * and department ID. Otherwise it is checked against the selected department's own code: a match
 * marks the department favorite, caches it and logs in publicly, and a mismatch closes the dialog
 * with a toast.
 */
package com.norvario.core.features.all_in_one

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.manifest.ManifestActivity

internal class AccessCodeDialogContent(
    private val fragment: AllInOneFragment,
    private val showAccessCodeDialog: MutableState<AccessDialogType>,
    private val selectedDepartment: MutableState<AllInOneDepartment>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The dialog gets the same MutableState this class reads, so a change the dialog makes to
        // it also switches the title and submit handler chosen here.
        fragment.AccessCodeDialog(
            dialogState = showAccessCodeDialog,
            departmentTitle = if (showAccessCodeDialog.value == AccessDialogType.CODE) {
                "Use Access Code"
            } else {
                selectedDepartment.value?.title ?: ""
            },
            onSubmit = if (showAccessCodeDialog.value == AccessDialogType.CODE) {
                { accessCode ->
                    TransactionCoordinator.getInstance().cache("AllInOne","showGetStarted",false)

                    (fragment.mAct as ManifestActivity).allInOnePrivateLogin(
                        key = accessCode,
                        customFailureHandling = {
                            fragment.mAct.displayToast("Invalid Access Code, please try again")
                        },
                        cacheAIOPublic = true,
                        departmentID = accessCode,
                        shouldTriggerLoginAnalytic = true,
                        biometricLogin = false
                    )
                }
            } else {
                { inputAccessCode ->
                    if (inputAccessCode == selectedDepartment.value!!.accessCode) {
                        // The match is an exact string comparison with the department's stored
                        // code, and the keyboard is hidden before the login proceeds.
                        fragment.mAct.hideKeyboard()
                        fragment.newEditFlag.value = false
                        // The observable favorite flag is set before the department is added to
                        // the view model's favorite cache, so the list can redraw it as a favorite
                        // card.
                        selectedDepartment.value!!.isFavorite.value = true
                        fragment.vm!!.addFavoriteToCache(selectedDepartment.value!!)
                        (fragment.mAct as ManifestActivity).allInOnePublicLogin(
                            key = selectedDepartment.value!!.id,
                            department = selectedDepartment.value!!,
                            shouldTriggerLoginAnalytic = true
                        )
                    } else {
                        // Setting GONE on the shared state ends the dialog before the toast, so
                        // another try starts over from a closed dialog.
                        showAccessCodeDialog.value = AccessDialogType.GONE
                        fragment.mAct.displayToast("Incorrect Access Code")
                    }
                }
            }
        )
    }
}
