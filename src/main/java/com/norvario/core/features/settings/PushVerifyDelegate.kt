/*
 * Turns the verification result into one of two alert dialogs with the same title. Both paths show
 * nothing when the fragment no longer has an activity to host the dialog.
 */
package com.norvario.core.features.settings

import com.norvario.core.dialog.OCVDialog
import com.norvario.core.transactions.FailableDelegate

/**
 * Result of the Settings "Verify Push Registration" row: Push3Handler.verifyUserPush reports a
 * final success or failure here (on the main thread) and the user is told which it was.
 */
class PushVerifyDelegate(private val fragment: SettingsFragment) : FailableDelegate {

    override fun onSuccess() {
        // The settings screen may have been left while the check ran
        val act = fragment.mAct ?: return
        OCVDialog.createAlertDialog(
            act,
            "Verify Push Registration",
            "Your push registration is verified. You will receive notifications for the channels you are registered to."
        )
    }

    override fun onFailure() {
        // Same guard as onSuccess: no activity means no dialog.
        val act = fragment.mAct ?: return
        OCVDialog.createAlertDialog(
            act,
            "Verify Push Registration",
            "Your push registration could not be verified. Check your internet connection and try again later."
        )
    }
}
