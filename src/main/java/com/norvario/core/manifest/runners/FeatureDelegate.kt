/*
 * Carries out the action for a tapped manifest feature, using the runner for the activity,
 * coordinators, extensions and fragment building. execute checks in a fixed order: a registered
 * extension for the type wins, then an unfinished pin protection shows a pin fragment, then the
 * feature type picks the action. Each type branch accepts both a numeric code and a name.
 * runner.delay is stamped with the current time after the branch runs, but the extension, pin and
 * missing-androidURL returns skip that stamp.
 */
package com.norvario.core.manifest.runners

import android.content.Intent
import android.net.Uri
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.features.narcan.NarcanController
import com.norvario.core.features.tagalong.TagAlongDialog
import com.norvario.core.manifest.ManifestTabFragment
import com.norvario.core.models.FeatureObject
import com.norvario.core.models.MainManifestFeed
import com.norvario.core.models.NarcanFeed
import com.norvario.core.models.PopupObject
import com.norvario.core.transactions.Delegate
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.transactions.ValueDelegate
import com.norvario.core.utility.AnalyticsManager
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair

class FeatureDelegate(
    private val featureObject: FeatureObject,
    private val runner: ManifestActionRunner,
    private val manifest: MainManifestFeed
) : Delegate {

    override fun execute() {
        val coordinator = FragmentCoordinator.getInstance()

        // This null-free copy of the subtypes is passed only to the social media dialog.
        val subtypes: ArrayList<String> = if (featureObject.subtypes == null) {
            ArrayList()
        } else {
            ArrayList(featureObject.subtypes!!.filterNotNull())
        }

        //Check if featureID is extension
        if (runner.extensions.containsKey(featureObject.type)) {
            // An extension whose delegate is not a ValueDelegate does nothing, yet the method
            // still returns without running the built-in handling.
            if (runner.extensions[featureObject.type]?.delegate is ValueDelegate<*>) {
                (runner.extensions[featureObject.type]!!.delegate as ValueDelegate<FeatureObject?>).execute(featureObject)
            }

            return
        }

        val hasPopup = runner.hasValidPopup(manifest, featureObject)
        // The popup is looked up by popupID only after hasValidPopup approves it, and only the
        // social media branch uses it.
        val popup: PopupObject? = if (hasPopup && manifest.popups != null) manifest.popups!![featureObject.popupID] else null

        // The feature itself does not run until hasCompletedPinProtect is true; until then each
        // tap only opens the fragment the runner builds for it.
        if (!featureObject.pinID.isNullOrEmpty() && !featureObject.hasCompletedPinProtect) {
            val pinCodeDialogFragment = runner.getFragmentFromFeature(featureObject, manifest, true)
            if (pinCodeDialogFragment != null) {
                coordinator.newFragment(pinCodeDialogFragment)
            }

            return
        }


        when (featureObject.type) {
            "tagalong", "29" -> TagAlongDialog().init(runner.mAct)
            "18", "shareOurApp" -> {
                AnalyticsManager.openFeature(featureObject.analyticsName)
                runner.transactionCoordinator.shareApp()
            }
            "61", "messageFeature" -> {
                AnalyticsManager.openFeature(featureObject.analyticsName)

                // Subtypes are checked in order: call or phone, then email, then sms. Both the
                // call and email paths require a non-null url.
                if (featureObject.subtypes?.contains("call") == true || featureObject.subtypes?.contains("phone") == true) {
                    runner.transactionCoordinator.call(featureObject.url!!)
                } else if (featureObject.subtypes?.contains("email") == true) {
                    runner.transactionCoordinator.emailMessage(
                        featureObject.url!!,
                        featureObject.subject,
                        featureObject.message,
                        featureObject.cc,
                        featureObject.emailBCC?.filterNotNull()
                    )
                } else if (featureObject.subtypes?.contains("sms") == true) {
                    // The cc numbers are the recipients; without them the message opens with none.
                    runner.transactionCoordinator.sendTextMessage(featureObject.message, ArrayList(featureObject.cc.orEmpty()))
                } else {
                    runner.mAct.displayToast("Message Feature Setup Incomplete")
                }
            }

            "1000" -> {
                // This assumes the top fragment on the stack is a ManifestTabFragment and switches
                // its pager to index 1; any other fragment makes the cast throw.
                val tabFragment = coordinator.fragStack.peek() as ManifestTabFragment
                tabFragment.tabBarLayout!!.pager.currentItem = 1
            }

            "19", "openExternalApp" -> {
                // Without a package name the feature is skipped before analytics and the delay
                // stamp.
                if (featureObject.androidURL == null) return

                AnalyticsManager.openFeature(featureObject.analyticsName)

                val pm = runner.mAct.packageManager
                var intent = pm.getLaunchIntentForPackage(featureObject.androidURL!!)
                // A package with a launch intent is opened directly; otherwise a Play Store
                // details page for that package id opens in a new task.
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    runner.mAct.startActivity(intent)
                } else {
                    intent = Intent(Intent.ACTION_VIEW)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.data = Uri.parse("http://play.google.com/store/apps/details?id=" + featureObject.androidURL)
                    runner.mAct.startActivity(intent)
                }

            }

            "3", "socialMedia" -> {
                if (popup != null) {
                    runner.handlePopup(popup)
                    // The social media dialog waits until the dialog in OCVDialog.currentDialog
                    // after handlePopup is dismissed, so the popup is always seen first.
                    OCVDialog.currentDialog
                        .setOnDismissListener {
                            OCVDialog.createSocialMediaDialog(
                                runner.mAct,
                                OCVArgs(SerialPair("title", featureObject.title), SerialPair("subtypes", subtypes), SerialPair("feed", featureObject.url))
                            )
                        }
                } else
                    OCVDialog.createSocialMediaDialog(
                        runner.mAct,
                        OCVArgs(SerialPair("title", featureObject.title), SerialPair("subtypes", subtypes), SerialPair("feed", featureObject.url))
                    )
            }

            // Narcan help opens with its feed already downloaded (NarcanHelpFragment reads it as "data").
            "narcan" -> NarcanController(runner.mAct).download(featureObject.url ?: "", object : ReturnDelegate<NarcanFeed> {
                // A null url is sent to the download as an empty string, and if no fragment is
                // built the downloaded feed is dropped.
                override fun receive(value: NarcanFeed) {
                    val fragment = runner.getFragmentFromFeature(featureObject, manifest, true) ?: return
                    fragment.arguments["data"] = value
                    coordinator.newFragment(fragment)
                }

                override fun error(error: String?) {
                    // A failed download only shows a toast, and runner.delay has already been
                    // stamped when the download started.
                    runner.mAct.displayToast("This feature is unavailable right now. Please try again later.")
                }
            })

            else -> {
                // Every other type opens the runner's fragment, and a type the runner cannot map
                // opens nothing.
                val newFragment = runner.getFragmentFromFeature(featureObject, manifest, true)
                if (newFragment != null) {
                    coordinator.newFragment(newFragment)
                }
            }
        }

        runner.delay = System.currentTimeMillis()
    }
}
