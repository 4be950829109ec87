/*
 * Runs the registration wizard in two phases. initDialog shows a "checking" dialog and the loading
 * state, then brings the user's channels up to date on a background task. It then either builds
 * the channel dialog or, when the list is empty, verifies push and refreshes once more before
 * building it. showChannels and the verification failure branch both close the checking dialog and
 * stop loading, so each outcome ends the loading state once. The SoundPool field lives from
 * showChannels until the channel dialog is dismissed and is shared by every row.
 */
package com.norvario.core.features.push_3

import android.media.AudioManager
import android.media.SoundPool
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog

import com.norvario.core.R
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.NetworkCoordinator
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.error.OCVLog
import com.norvario.core.models.PushChannelItem
import com.norvario.core.transactions.FailableDelegate

/**
 * The push registration wizard: a dialog listing the user's push channels in the public, PIN-protected,
 * content and mass sections of Push3FullPageFragment, one PushChannelView each, so the user can register
 * and deregister them. The channels are brought up to date (Push3Handler.initUserChannels) behind a
 * "checking pin-protected channels" dialog; when none come back, push is verified first.
 */
class Registration(private val mAct: CoordinatorActivity) {
    /**
     * Prefix for this class's log messages; the log tag itself is "OCV - Push".
     */
    val TAG = "Registration - "

    /**
     * Made in showChannels and released and nulled when the channel dialog is dismissed, so it is
     * null between dialogs.
     */
    private var soundPool: SoundPool? = null

    fun initDialog() {
        mAct.startLoading()
        val checkingDialog = OCVDialog.createAlertDialog(mAct, mAct.resources.getString(R.string.checking_pin_protected_channels), false)

        // The second block handles the result once the first, which refreshes the channels, has
        // run.
        NetworkCoordinator.getInstance().runAsync(null, {
            // fromRegistration is true: this dialog is the wizard, so initUserChannels must not open it again.
            Push3Handler.initUserChannels(mAct, true)
        }, {
            val channels = Push3Handler.getUserChannels()
            // A null or empty list goes to push verification instead of showing an empty dialog.
            if (channels != null && channels.isNotEmpty()) {
                showChannels(channels, checkingDialog)
            } else {
                Push3Handler.verifyUserPush(mAct, object : FailableDelegate {
                    override fun onSuccess() {
                        // Verification has fetched the channel list; the user channels are built from it.
                        NetworkCoordinator.getInstance().runAsync(null, {
                            Push3Handler.initUserChannels(mAct, true)
                        }, {
                            // A list that is still null is shown as an empty dialog with every
                            // section header hidden.
                            showChannels(Push3Handler.getUserChannels() ?: ArrayList(), checkingDialog)
                        })
                    }

                    override fun onFailure() {
                        OCVLog.e("OCV - Push", "${TAG}initDialog() - OnFailure : Couldn't verify push in the Registration dialog")
                        // Ended here because showChannels, which would otherwise end them, is
                        // never reached on this path.
                        checkingDialog.dismiss()
                        mAct.stopLoading()
                        mAct.displayToast("Unable to verify your push registration.")
                    }
                }, "false")
            }
        })
    }

    /**
     * Type 0 goes to public or protected by whether a protection value is set, 1 to content, 2 to mass;
     * sections without channels are hidden.
     */
    private fun showChannels(channels: ArrayList<PushChannelItem>, checkingDialog: AlertDialog) {
        // Inflated without a parent because the AlertDialog becomes its container.
        val layout = LayoutInflater.from(mAct).inflate(R.layout.push3_registration, null)
        val publicHolder = layout.findViewById<LinearLayout>(R.id.public_holder)
        val protectedHolder = layout.findViewById<LinearLayout>(R.id.protected_holder)
        val contentHolder = layout.findViewById<LinearLayout>(R.id.content_holder)
        val massHolder = layout.findViewById<LinearLayout>(R.id.mass_holder)

        mAct.updateBGToAppColor(layout.findViewById<View>(R.id.title))
        mAct.updateBGToAppColor(layout.findViewById<View>(R.id.contentHeader))
        mAct.updateBGToAppColor(layout.findViewById<View>(R.id.massHeader))
        mAct.updateBGToAppColor(layout.findViewById<View>(R.id.publicHeader))
        mAct.updateBGToAppColor(layout.findViewById<View>(R.id.protectedHeader))

        // One stream, shared by every row: a new sound stops the one playing.
        val pool = soundPool ?: SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0).also { soundPool = it }

        // Each row is filled before it is added. Types other than 0, 1 and 2 get a row that is
        // never added and so never shown.
        for (item in channels) {
            val receiver = PushChannelView(mAct, pool, item)
            receiver.refreshLayout()
            when (item.type) {
                0 -> if (mAct.isNullOrEmpty(item.protection)) publicHolder.addView(receiver) else protectedHolder.addView(receiver)
                1 -> contentHolder.addView(receiver)
                2 -> massHolder.addView(receiver)
            }
        }
        if (contentHolder.childCount == 0) layout.findViewById<View>(R.id.contentHeader).visibility = View.GONE
        if (massHolder.childCount == 0) layout.findViewById<View>(R.id.massHeader).visibility = View.GONE
        if (publicHolder.childCount == 0) layout.findViewById<View>(R.id.publicHeader).visibility = View.GONE
        if (protectedHolder.childCount == 0) layout.findViewById<View>(R.id.protectedHeader).visibility = View.GONE

        // Closed only now, after all rows are built, so the checking dialog stays up until the
        // channel dialog replaces it.
        checkingDialog.dismiss()
        mAct.stopLoading()

        // OK, back and outside taps all reach the dismiss listener, which frees the pool and its
        // loaded sounds; the next showChannels makes a new pool.
        AlertDialog.Builder(mAct)
            .setView(layout)
            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
            .setOnDismissListener {
                soundPool?.release()
                soundPool = null
            }
            .show()
    }
}
