/*
 * Loads the user's push channels in the background and lays them out in four sections: public,
 * PIN-protected, content and mass. When the view is inflated, initDialog binds the section
 * holders, colours the headers and asks Push3Handler to load channels through the
 * NetworkCoordinator. The completion block picks one of three paths: it caches and renders a
 * non-empty list, closes the dialog when the list is null, or verifies push registration when the
 * list is empty and falls back to channels read from cache files if that fails. setupChannelViews
 * ends every rendering path by hiding empty sections and closing the dialog and the loading
 * indicator. The building flag stops a second load from starting while one is still running.
 */
package com.norvario.core.features.push_3

import android.media.AudioManager
import android.media.SoundPool
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.NetworkCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.error.OCVLog
import com.norvario.core.models.BlogItem
import com.norvario.core.models.PushChannelData
import com.norvario.core.models.PushChannelItem
import com.norvario.core.parsers.PageController
import com.norvario.core.transactions.FailableDelegate
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs

import java.io.ObjectInputStream
import java.net.URLEncoder

class Push3FullPageFragment : OCVFragment() {
    /**
     * Prefix placed at the start of this fragment's log messages.
     */
    val TAG = "Push3FullPageFragment - "
    //views
    private var publicHolder: LinearLayout? = null
    private var protectedHolder: LinearLayout? = null
    private var contentHolder: LinearLayout? = null
    private var massHolder: LinearLayout? = null

    /**
     * Created at most once, in the load completion block, and then shared by every PushChannelView
     * this fragment builds.
     */
    private var soundPool: SoundPool? = null

    /**
     * Set while a channel load is running and cleared as soon as the completion block starts.
     */
    var building = false

    /**
     * Builds the public feed URL for one page from the app id, for example type "news" gives a
     * path ending in page_news.json.
     */
    private fun generatorPageFeed(type: String): String {
        return "https://cdn.appfeeds.example/apps/${mAct.getString(R.string.app_id)}/public/page_$type.json"
    }

    /**
     * Items are routed by type and protection: type 0 with empty protection goes to public, type 0
     * with a protection value goes to protected, 1 goes to content and 2 goes to mass. A view is
     * built for any other type but never added.
     */
    fun setupChannelViews(channels: ArrayList<PushChannelItem>, dialog: AlertDialog) {
        for (item in channels) {
            val receiver = PushChannelView(mAct, soundPool, item)
            // The layout is refreshed before the view is attached to its section.
            receiver.refreshLayout()
            if (item.type == 0) {
                if (mAct.isNullOrEmpty(item.protection)) {
                    publicHolder?.addView(receiver)
                } else {
                    protectedHolder?.addView(receiver)
                }
            } else if (item.type == 1) {
                contentHolder?.addView(receiver)
            } else if (item.type == 2) {
                massHolder?.addView(receiver)
            }
        }
        
        // A header is hidden only when its holder is bound and empty; with an unbound holder, null
        // == 0 is false, so the header stays visible.
        if (contentHolder?.childCount == 0) {
            findViewById<View>(R.id.contentHeader).visibility = View.GONE
        }
        if (massHolder?.childCount == 0) {
            findViewById<View>(R.id.massHeader).visibility = View.GONE
        }
        if (publicHolder?.childCount == 0) {
            findViewById<View>(R.id.publicHeader).visibility = View.GONE
        }
        if (protectedHolder?.childCount == 0) {
            findViewById<View>(R.id.protectedHeader).visibility = View.GONE
        }

        // Every rendering path ends here, so the loading dialog and indicator close once the views
        // are in place.
        dialog.dismiss()
        mAct.stopLoading()
    }
    
    private fun initDialog() {
        mAct.startLoading()

        if (building) {
            return
        }
        building = true

        // The holders are bound only here, so setupChannelViews places nothing until initDialog
        // has run.
        publicHolder = findViewById<LinearLayout>(R.id.public_holder)
        protectedHolder = findViewById<LinearLayout>(R.id.protected_holder)
        contentHolder = findViewById<LinearLayout>(R.id.content_holder)
        massHolder = findViewById<LinearLayout>(R.id.mass_holder)

        mAct.updateBGToAppColor(findViewById<View?>(R.id.title))

        mAct.updateBGToAppColor(findViewById<View?>(R.id.contentHeader))
        mAct.updateBGToAppColor(findViewById<View?>(R.id.massHeader))
        mAct.updateBGToAppColor(findViewById<View?>(R.id.publicHeader))
        mAct.updateBGToAppColor(findViewById<View?>(R.id.protectedHeader))

        // Every path of the completion block dismisses this dialog, either here in
        // setupChannelViews or directly.
        val dialog = OCVDialog.createAlertDialog(mAct, mAct.resources.getString(R.string.checking_pin_protected_channels), false)

        // The first block loads the channels and the second block handles the result after the
        // load finishes.
        NetworkCoordinator.getInstance().runAsync(null, {
            Push3Handler.initUserChannels(mAct, true)
        }, {
            // Clearing the flag first lets a later initDialog start a fresh load even while this
            // result is still being handled.
            building = false
            // The pool is kept across reloads, so repeated loads reuse the same single-stream
            // notification pool.
            if (soundPool == null) {
                soundPool = SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0).apply {
                    setOnLoadCompleteListener { _, _, _ -> }
                }
            }
            if (Push3Handler.getUserChannels() != null && !Push3Handler.getUserChannels().isNullOrEmpty()) {
                // Caching channels history for viewing later without internet
                TransactionCoordinator.getInstance().cache("Push 3 Channels", "Cached channels", Push3Handler.getUserChannels())
                setupChannelViews(Push3Handler.getUserChannels(), dialog)
            }

            // A null list closes the dialog and stops loading.
            if (Push3Handler.getUserChannels() == null) {
                dialog.dismiss()
                mAct.stopLoading()
            }
            // An empty (not null) list triggers push verification.
            if (Push3Handler.getUserChannels() != null && Push3Handler.getUserChannels().isEmpty()) {
                // If verification succeeds, the list is rendered again and may still be empty, in
                // which case all four headers end up hidden.
                Push3Handler.verifyUserPush(mAct, object : FailableDelegate {
                    override fun onSuccess() {
                        setupChannelViews(Push3Handler.getUserChannels(), dialog)
                    }

                    override fun onFailure() {
                        OCVLog.e("OCV - Push", "${TAG}initDialog() - OnFailure : Couldn't verify push in the Registration dialog")
                        mAct.displayToast("Unable to verify your push registration.")

                        // Fall back to the cached channels
                        val tCoord = TransactionCoordinator.getInstance()
                        // The file name joins the package name with the URL-encoded category and
                        // name; for example "Push 3 Channels" encodes to "Push+3+Channels".
                        var cachedIn = tCoord.activity.packageName + "_" + URLEncoder.encode("Push 3 Channels", "UTF-8") + "_" +
                                URLEncoder.encode("Cached channels", "UTF-8")
                        // Any exception while opening or deserialising the file, such as a missing
                        // file or a class mismatch, turns into null instead of propagating.
                        var cached: ArrayList<PushChannelItem>? =
                            try {
                                tCoord.activity.openFileInput(cachedIn).use { fis ->
                                        ObjectInputStream(fis).use { ois ->
                                                ois.readObject() as ArrayList<PushChannelItem>
                                }
                            }
                        } catch (e: Exception) {
                            null
                        }
                        if (cached == null) {
                            OCVLog.d("OCV - Caching Error", "Couldn't read cache for " + URLEncoder.encode("Push 3 Channels") + "_" + URLEncoder.encode("Cached channels"))
                        }
                        // The registered channels mark which cached channels the user is subscribed to
                        cachedIn = tCoord.activity.packageName + "_" + URLEncoder.encode("Push", "UTF-8") + "_" +
                                URLEncoder.encode("RegisteredChannel", "UTF-8")
                        val cachedAll: ArrayList<PushChannelData>? =
                            try {
                                tCoord.activity.openFileInput(cachedIn).use { fis ->
                                        ObjectInputStream(fis).use { ois ->
                                                ois.readObject() as ArrayList<PushChannelData>
                                }
                            }
                        } catch (e: Exception) {
                            null
                        }
                        if (cachedAll == null) {
                            OCVLog.d("OCV - Caching Error", "Couldn't read cache for " + URLEncoder.encode("Push") + "_" + URLEncoder.encode("RegisteredChannel"))
                        }
                        // When no cached channels are readable the dialog is closed and loading
                        // stops.
                        if (!cached.isNullOrEmpty()) {
                            for (item in cached) {
                                // contains() uses equals, so an item counts as registered only
                                // when a stored entry equals one built from its id, true and its
                                // pin. Without a readable registered-channel file, every item is
                                // marked unregistered.
                                item.isRegistered = cachedAll?.contains(PushChannelData(item.id, true, item.pin)) ?: false
                            }
                            mAct.displayToast("You are viewing cached content")
                            setupChannelViews(cached, dialog)
                        } else {
                            dialog.dismiss()
                            mAct.stopLoading()
                        }
                    }

                }, "false")
            }
        })
    }

    /**
     * Downloads the page feed for one channel and shows its title and HTML content in a custom
     * dialog that has its own dismiss button. A download error is only logged.
     */
    private fun getPushChannelInfo(channel: String) {
        val pageController = PageController(mAct)
        pageController.download(generatorPageFeed(channel), object : ReturnDelegate<BlogItem> {
            override fun receive(value: BlogItem) {
                val alertDialog = AlertDialog.Builder(mAct).create()
                val alertLayout = layoutInflater.inflate(R.layout.custom_pushinfo_alert_dialog, null)
                val dialogDismissButton = alertLayout.findViewById<Button>(R.id.dialogDismiss_button)
                val alertTitleTextView = alertLayout.findViewById<TextView>(R.id.alertTitle)
                val alertDescriptionTextView = alertLayout.findViewById<TextView>(R.id.alertDescription)
                alertTitleTextView.text = value.title
                // HTML in the content is rendered as styled text; the FROM_HTML_MODE_LEGACY
                // overload needs API level 24 or higher.
                alertDescriptionTextView.text = Html.fromHtml(value.content, Html.FROM_HTML_MODE_LEGACY)
                alertDialog.setView(alertLayout)
                dialogDismissButton.setOnClickListener { alertDialog.dismiss() }
                alertDialog.show()
            }

            override fun error(msg: String) {
                Log.d(TAG, "getPushChannelInfo() - error: $msg")
            }
        })
    }

    /**
     * The channel load restarts each time the view is inflated, subject to the building flag.
     */
    override fun onViewInflated() {
        initDialog()
    }

    override fun setLayoutID() {
        layoutID = R.layout.push3_registration
    }

    /**
     * Clicks are ignored on this screen.
     */
    override fun onClick(v: View?) {}

    companion object {
        /**
         * Binds the coordinator activity and stores args in the fragment's arguments under the key
         * "args".
         */
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment: BaseFragment = Push3FullPageFragment()

            fragment.setCoordinatorAct(activity)

            val arguments = Bundle()
            arguments.putSerializable("args", args)
            fragment.setArguments(arguments)

            return fragment
        }
    }
}
