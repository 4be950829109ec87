/*
 * Turns manifest features into actions and screens. runFeature resolves the manifest, drops null
 * features and taps that come within RUN_DELAY of the stored time, then hands the feature to a
 * FeatureDelegate. getFragmentFromFeature picks a screen by type through getScreen, placing a PIN
 * screen or the onboarding container in front of it when due. featureArgs builds the arguments
 * every screen shares. One instance lives in the companion, and getInstance fails until
 * createInstance has run. pendingPushID is state shared by runFeatureFromPush and featureArgs: it
 * is set only while runFeatureFromPush runs, so only arguments built before that call returns
 * carry the push ID.
 */
package com.norvario.core.manifest.runners

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.features.appriss_vine.ApprissVineSearchFragment
import com.norvario.core.features.asset_tracker.AssetTrackerFragment
import com.norvario.core.features.audio_playlist.AudioPlaylistFragment
import com.norvario.core.features.blood_pressure_checker.BloodPressureFragment
import com.norvario.core.features.blog.PaginatedBlogFragment
import com.norvario.core.features.calendar.CalendarFragment
import com.norvario.core.features.gcalendar.GCalendarFragment
import com.norvario.core.features.preparedness.PreparednessFragment
import com.norvario.core.features.webview.WebviewFragment
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.features.checklist.NewChecklistFragment
import com.norvario.core.features.checklist.OCVChecklistFragment
import com.norvario.core.features.conference_booth_tracker.BoothTrackerFragment
import com.norvario.core.features.contacts.ContactsFragment
import com.norvario.core.features.dynamic_asset_tracker.DynamicAssetTrackerFragment
import com.norvario.core.features.emergency_info.EmergencyInfoFragment
import com.norvario.core.features.faq.FAQFragment
import com.norvario.core.features.feature_toggle.FeatureToggleFragment
import com.norvario.core.features.file_gallery.FileGalleryFragment
import com.norvario.core.features.flash_card_game.FlashCardOptionsFrag
import com.norvario.core.features.gallery.GalleryFragment
import com.norvario.core.features.local_event_log.LocalEventLogFragment
import com.norvario.core.features.medication_calculator.MedicationCalculatorFragment
import com.norvario.core.features.narcan.NarcanHelpFragment
import com.norvario.core.features.qr_form_scanner.QRFormScannerFragment
import com.norvario.core.features.dynamic_water_calculator.DynamicWaterCalcFragment
import com.norvario.core.features.nex_bill_pay.NexBillPayFragment
import com.norvario.core.features.notes.NotesFragment
import com.norvario.core.features.qr_reader.QRReaderFragment
import com.norvario.core.features.reminders.ReminderFragment
import com.norvario.core.features.survey_quiz.SurveyQuizFragment
import com.norvario.core.features.vendor_scanner.VendorScannerFragment
import com.norvario.core.features.video_playlist.VideoPlaylistFragment
import com.norvario.core.features.wellness_check.WellnessCheckFragment
import com.norvario.core.features.word_game.WordGameFragment
import com.norvario.core.features.location_notification.LocationNotificationMain
import com.norvario.core.features.map_2.MapFragment2
import com.norvario.core.features.sex_offenders.OffenderWatchController
import com.norvario.core.features.sex_offenders.SexOffendersMapFragment
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.error.OCVLog
import com.norvario.core.models.OffenderWatchFeed
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.features.form.FormFragment
import com.norvario.core.features.onboarding_popup.OnboardingPopupContainer
import com.norvario.core.features.page.PageFragment
import com.norvario.core.features.page.PageSheriffFragment
import com.norvario.core.features.push_3.Push3FullPageFragment
import com.norvario.core.features.pin_protected_feature.PinProtectedFeatureFragment
import com.norvario.core.features.settings.SettingsFragment
import com.norvario.core.features.weather.WeatherFragment
import com.norvario.core.manifest.ManifestFragment
import com.norvario.core.manifest.ManifestParser
import com.norvario.core.manifest.SubmenuFragment
import com.norvario.core.models.FeatureObject
import com.norvario.core.models.MainManifestFeed
import com.norvario.core.models.PopupObject
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair

/**
 * Opens manifest features: runFeature hands a feature to a [FeatureDelegate], which either runs an
 * action (share, call, dialog, ...) or asks [getFragmentFromFeature] for the feature's screen.
 * Created once per activity by [createInstance].
 */
class ManifestActionRunner private constructor(val mAct: CoordinatorActivity) {

    /**
     * A handler registered for a feature type. A registered type is handled only by its delegate,
     * which runs when it is a ValueDelegate<FeatureObject?>.
     */
    class Extension(val delegate: Any)

    /** Handlers keyed by feature type; they take priority over every other handling. */
    val extensions: MutableMap<String?, Extension> = HashMap()

    /** Time in ms of the last feature run; a second run within [RUN_DELAY] ms of it is ignored. */
    var delay: Long = 0

    /**
     * This is looked up on every access rather than stored, so it always returns the current
     * TransactionCoordinator instance.
     */
    val transactionCoordinator: TransactionCoordinator
        get() = TransactionCoordinator.getInstance()

    // Push ID handed to the next screen opened from a push notification.
    private var pendingPushID: String? = null

    companion object {
        // Feature types whose screens show onboarding popups (downloaded by type) on first open.
        private val ONBOARDING_TYPES = listOf("52", "29", "31", "55", "56", "59", "66", "43", "65", "68")

        // Taps closer together than this (ms) open a feature only once.
        private const val RUN_DELAY = 500L

        /**
         * This is the single runner every getInstance caller shares; createInstance replaces it.
         */
        private var instance: ManifestActionRunner? = null

        /**
         * Creates the runner for the given activity, replacing any runner of an earlier activity.
         */
        @JvmStatic
        fun createInstance(activity: CoordinatorActivity) {
            instance = ManifestActionRunner(activity)
        }

        /**
         * Throws NullPointerException if called before createInstance.
         */
        @JvmStatic
        fun getInstance(): ManifestActionRunner = instance!!
    }

    /**
     * Runs a feature. A null manifest (ads, push) is replaced by the loaded app manifest; without
     * one, or without a feature, nothing runs.
     */
    fun runFeature(manifest: MainManifestFeed?, feature: FeatureObject?) {
        // A passed manifest takes priority over the app manifest; when both are null, nothing
        // happens.
        val featureManifest = manifest ?: ManifestParser.getInstance().appManifest ?: return
        if (feature == null) return
        // delay holds the time of the last run, and a run closer to it than RUN_DELAY is dropped.
        // When delay is 0, as runFeatureFromPush sets it, the difference is the whole current
        // time, so the check always passes.
        if (System.currentTimeMillis() - delay < RUN_DELAY) return
        FeatureDelegate(feature, this, featureManifest).execute()
    }

    /**
     * Runs the feature stored under featureKey in the manifest's feature map; an unknown key runs
     * nothing.
     */
    fun runFeature(manifest: MainManifestFeed?, featureKey: String) {
        // This falls back to the app manifest in the same way as the other overload. A key missing
        // from features passes null, which the other overload ignores.
        val featureManifest = manifest ?: ManifestParser.getInstance().appManifest ?: return
        runFeature(featureManifest, featureManifest.features[featureKey])
    }

    /**
     * Runs a feature attached to a push notification; the screen it opens also gets the push ID
     * under "pushID".
     */
    fun runFeatureFromPush(manifest: MainManifestFeed?, feature: FeatureObject, pushID: String?) {
        // featureArgs reads pendingPushID while the feature runs. It is cleared right after, so
        // later runs carry no push ID.
        pendingPushID = pushID
        // A push opens its feature even right after another feature was run.
        delay = 0
        runFeature(manifest, feature)
        pendingPushID = null
    }

    /**
     * True when the feature names a popup that the manifest holds.
     */
    fun hasValidPopup(manifest: MainManifestFeed, feature: FeatureObject): Boolean {
        // The check needs both a non-empty popupID and a matching key in the manifest's popups. A
        // null popups map compares unequal to true, so the result is false.
        return !feature.popupID.isNullOrEmpty() && manifest.popups?.containsKey(feature.popupID) == true
    }

    /**
     * Shows a feature popup as a dialog: its description and one button per item, each running the
     * manifest feature of that key. Onboarding popups get no dialog. OCVDialog.currentDialog is the
     * dialog shown.
     */
    fun handlePopup(popup: PopupObject) {
        // Onboarding popups are shown by OnboardingPopupContainer in front of the feature's screen
        // instead.
        if (popup.popupType == "onboarding") return

        // The layout is inflated without a parent; its root is a ScrollView, so a long list of
        // items scrolls.
        val layout = LayoutInflater.from(mAct).inflate(R.layout.feature_dialog, null, false) as ScrollView

        val popupDescription = layout.findViewById<TextView>(R.id.feature_dialog_description)
        // An empty description hides its view instead of showing a blank line.
        if (popup.popupDesc.isNotEmpty()) {
            popupDescription.text = popup.popupDesc
        } else {
            popupDescription.visibility = View.GONE
        }

        // Items are looked up in the loaded app manifest, and that same manifest is passed when a
        // button runs its feature.
        val manifest = ManifestParser.getInstance().appManifest
        val root = layout.findViewById<LinearLayout>(R.id.linearRoot)

        // Buttons follow the order of popup.items. Keys not found in the manifest's features get
        // no button.
        popup.items?.forEach { popupItem ->
            val feature = manifest?.features?.get(popupItem) ?: return@forEach
            val btn = LayoutInflater.from(mAct).inflate(R.layout.popup_item_button, null) as Button
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            // These margins are raw pixels, not dp.
            params.setMargins(10, 10, 10, 10)
            btn.layoutParams = params
            btn.text = feature.title
            // The button runs the feature first, then closes the dialog.
            btn.setOnClickListener {
                runFeature(manifest, feature)
                OCVDialog.dismiss()
            }
            root.addView(btn)
        }

        OCVDialog.createDialog(mAct, popup.popupTitle, layout)
    }

    /**
     * Returns the screen that opens the feature, or null when its type has no screen. toolbar is
     * passed to the screen as its "toolbar" argument. Features with onboarding popups not yet
     * dismissed get the onboarding container, which asks for the feature's own screen once the
     * popups are dismissed.
     */
    fun getFragmentFromFeature(feature: FeatureObject?, manifest: MainManifestFeed?, toolbar: Boolean): BaseFragment? {
        if (feature == null) return null

        // A pin-protected feature opens its pin screen until the pin is completed; the pin screen
        // asks for the feature's own screen once the PIN is verified.
        if (!feature.pinID.isNullOrEmpty() && !feature.hasCompletedPinProtect)
            return PinProtectedFeatureFragment.newInstance(
                OCVArgs(SerialPair("title", feature.title), SerialPair("featureObject", feature), SerialPair("toolbar", toolbar)),
                mAct
            )

        // Types without a screen here open nothing, onboarding popups included.
        val screen = getScreen(feature, manifest, toolbar) ?: return null

        // getOnboardingPopups can reset a temporary dismissal, so this call has a side effect:
        // after one open without popups, the next call for the same feature shows them again.
        val onboarding = getOnboardingPopups(feature, manifest)
        if (onboarding != null) {
            // The screen built above is dropped here; the container asks for the feature's screen
            // again from featureObject.
            return OnboardingPopupContainer.newInstance(
                OCVArgs(
                    SerialPair("featureObject", feature),
                    SerialPair("popups", onboarding),
                    SerialPair("toolbar", toolbar)
                ),
                mAct
            )
        }
        return screen
    }

    // The feature's own screen, by type, with the arguments that screen reads.
    private fun getScreen(feature: FeatureObject, manifest: MainManifestFeed?, toolbar: Boolean): BaseFragment? {
        // args is a fresh OCVArgs on every call, and each branch adds the keys its screen reads on
        // top of the shared ones.
        val args = featureArgs(feature, manifest, toolbar)

        // Types are matched as exact strings, and a numeric code and a named type can share a
        // branch. Any unlisted type yields null.
        return when (feature.type) {
            "5", "form", "64" -> {
                // A form without a title gets "Submission", replacing the null title set by
                // featureArgs.
                args["title"] = feature.title ?: "Submission"
                args["form"] = feature.url
                args["type"] = feature.type
                args["appID"] = feature.appID
                args["formAutofillFieldID"] = feature.formAutofillFieldID
                args["formSubmitButtonText"] = feature.formSubmitButtonText
                FormFragment.newInstance(args, mAct)
            }
            "9", "weather" -> {
                // Feature values take priority over the manifest's title and analytics overrides,
                // which take priority over the fixed defaults. The default location comes from the
                // passed manifest or, failing that, the app manifest.
                val parsed = manifest ?: ManifestParser.getInstance().appManifest
                args["title"] = feature.title ?: parsed?.featureTitlesOverride?.weather ?: "Weather"
                args["analyticsID"] = feature.analyticsName ?: parsed?.analyticsOverride?.weather ?: "weather"
                args["lat"] = parsed?.defaultLat
                args["lon"] = parsed?.defaultLong
                args["city"] = parsed?.defaultCity
                WeatherFragment.newInstance(args, mAct)
            }
            "page" -> {
                args["feed"] = feature.url
                args["formDetailID"] = feature.formDetailID
                args["detailButton"] = feature.detailButton
                PageFragment.newInstance(args, mAct)
            }
            "pageSheriff" -> {
                args["feed"] = feature.url
                args["formDetailID"] = feature.formDetailID
                PageSheriffFragment.newInstance(args, mAct)
            }
            "manifestMenu" -> {
                args["manifestKey"] = feature.url
                ManifestFragment.newInstance(args, mAct)
            }
            "62", "63" -> { args["submenuID"] = feature.submenuID; SubmenuFragment.newInstance(args, mAct) }
            "settings" -> {
                // vertical is read from the passed manifest, or from the app manifest when none is
                // passed.
                args["vertical"] = (manifest ?: ManifestParser.getInstance().appManifest)?.vertical
                SettingsFragment.newInstance(args, mAct)
            }
            "push3FullPage" -> Push3FullPageFragment.newInstance(args, mAct)
            "contacts" -> {
                // Null subtype entries are dropped. Each flag is true only when its subtype string
                // is present, except hasSearch, which is on unless noSearch is listed.
                val subtypes = feature.subtypes?.filterNotNull() ?: listOf()
                args["feed"] = feature.url
                args["directory"] = subtypes.contains("directory")
                args["hasSearch"] = !subtypes.contains("noSearch")
                args["bio"] = subtypes.contains("bio")
                args["iconCard"] = subtypes.contains("iconCard")
                args["911popup"] = subtypes.contains("911popup")
                // Without iconHex, the app colour is written as #RRGGBB. Masking with 0xFFFFFF
                // drops the alpha byte, so 0xFF3366CC becomes "#3366CC".
                args["primaryColor"] = feature.iconHex ?: String.format("#%06X", 0xFFFFFF and mAct.appColor)
                ContactsFragment.newInstance(args, mAct)
            }
            "52", "emergencyInfo" -> { args["feed"] = feature.url; EmergencyInfoFragment.newInstance(args, mAct) }
            "newChecklist" -> { args["feed"] = feature.url; NewChecklistFragment.newInstance(args, mAct) }
            "checklist" -> { args["feed"] = feature.url; OCVChecklistFragment.newInstance(args, mAct) }
            "reminders" -> { args["feed"] = feature.url; ReminderFragment.newInstance(args, mAct) }
            "notes" -> NotesFragment.newInstance(args, mAct)
            "wellnessCheck" -> { args["feed"] = feature.url; WellnessCheckFragment.newInstance(args, mAct) }
            "surveyQuiz" -> { args["feed"] = feature.url; SurveyQuizFragment.newInstance(args, mAct) }
            "55" -> { args["url"] = feature.url; MedicationCalculatorFragment.newInstance(args, mAct) }
            "59" -> BloodPressureFragment.newInstance(args, mAct)
            "68", "audioPlaylist" -> { args["url"] = feature.url; AudioPlaylistFragment.newInstance(args, mAct) }
            "65", "flashCardGame" -> { args["url"] = feature.url; FlashCardOptionsFrag.newInstance(args, mAct) }
            "gallery" -> { args["feed"] = feature.url; GalleryFragment.newInstance(args, mAct) }
            "faq" -> { args["feed"] = feature.url; args["appID"] = feature.appID; FAQFragment.newInstance(mAct, args) }
            "featureToggle" -> { args["feed"] = feature.url; args["appID"] = feature.appID; FeatureToggleFragment.newInstance(args, mAct) }
            "fileGallery" -> { args["url"] = feature.url; FileGalleryFragment.newInstance(args, mAct) }
            "videoPlaylist" -> { args["url"] = feature.url; VideoPlaylistFragment.newInstance(args, mAct) }
            "wordGame" -> { args["url"] = feature.url; WordGameFragment.newInstance(args, mAct) }
            "nexBillPay" -> { args["url"] = feature.url; NexBillPayFragment.newInstance(args, mAct) }
            "56" -> VendorScannerFragment.newInstance(args, mAct)
            "43" -> { args["feed"] = feature.url; BoothTrackerFragment.newInstance(mAct, args) }
            "31" -> AssetTrackerFragment.newInstance(mAct, args)
            "66" -> { args["url"] = feature.url; DynamicAssetTrackerFragment.newInstance(args, mAct) }
            "qrReader" -> QRReaderFragment.newInstance(mAct, args)
            "apprissVineSearch" -> {
                args["url"] = feature.url
                args["appID"] = feature.appID
                // subtype receives the shared subtypes list that featureArgs already set.
                args["subtype"] = args["subtypes"]
                args["apprissRegistrationText"] = feature.apprissRegistrationText
                args["apprissRegistrationFeatureID"] = feature.apprissRegistrationFeatureID
                args["apprissRegistrationDetailText"] = feature.apprissRegistrationDetailText
                args["apprissRegistrationDetailFeatureID"] = feature.apprissRegistrationDetailFeatureID
                ApprissVineSearchFragment.newInstance(args, mAct)
            }
            "localEventLog" -> { args["url"] = feature.url; LocalEventLogFragment.newInstance(args, mAct) }
            "blog" -> { args["feed"] = feature.url; args["appID"] = feature.appID; PaginatedBlogFragment.newInstance(args, mAct) }
            "calendar" -> { args["feed"] = feature.url; CalendarFragment.newInstance(args, mAct) }
            "gCalendar" -> { args["feed"] = feature.url; GCalendarFragment.newInstance(mAct, args) }
            "webview" -> { args["link"] = feature.url; WebviewFragment.newInstance(args, mAct) }
            "preparedness" -> {
                args["feed"] = feature.url
                // When the feature has no appID, the APICoordinator's app ID is used.
                args["appID"] = feature.appID ?: APICoordinator.getInstance().appID
                args["formDetailID"] = feature.formDetailID
                args["detailButton"] = feature.detailButton
                PreparednessFragment.newInstance(args, mAct)
            }
            "narcan" -> { args["feed"] = feature.url; NarcanHelpFragment.newInstance(args, mAct) }
            "qrFormScanner" -> QRFormScannerFragment.newInstance(args, mAct)
            "dynamicWaterCalculator" -> { args["url"] = feature.url; DynamicWaterCalcFragment.newInstance(args, mAct) }
            "map" -> {
                args["feed"] = feature.url
                args["detailButton"] = feature.detailButton
                args["detailButtons"] = feature.detailButtons
                args["formDetailID"] = feature.formDetailID
                MapFragment2.newInstance(args, mAct)
            }
            "sexOffenders" -> { openSexOffenders(feature, args); null }
            "locationNotification" -> { args["url"] = feature.url; LocationNotificationMain.newInstance(args, mAct) }
            else -> null
        }
    }

    // The sex offenders' map opens once OffenderWatchController has downloaded its feed (county and pins).
    private fun openSexOffenders(feature: FeatureObject, args: OCVArgs) {
        // This gives the caller nothing: getScreen yields null for this type, and the map screen
        // is pushed later through FragmentCoordinator. The loading indicator stays up until the
        // download ends, whether it succeeds or fails.
        mAct.startLoading()
        OffenderWatchController(mAct).download(feature.url ?: "", object : ReturnDelegate<OffenderWatchFeed> {
            override fun receive(value: OffenderWatchFeed?) {
                // A missing feed or county goes to error(), which stops loading and logs; return
                // error(...) leaves receive with Unit.
                val county = value?.county ?: return error("OffenderWatchFeed has no county")
                mAct.stopLoading()
                // The pins are copied into an ArrayList for the arguments.
                args["pins"] = ArrayList(value.pins)
                args["county"] = county
                args["subtype"] = args["subtypes"]
                args["detailButton"] = feature.detailButton
                args["detailButtons"] = feature.detailButtons
                args["formDetailID"] = feature.formDetailID
                // signupURL is set only when present, so otherwise the key is absent rather than
                // null.
                feature.signupURL?.let { args["signupURL"] = it }
                // No onboarding popups come before this screen, because getFragmentFromFeature
                // stops at the null that getScreen returns.
                FragmentCoordinator.getInstance().newFragment(SexOffendersMapFragment.newInstance(args, mAct))
            }

            // A failure only ends loading and logs the error; no screen opens.
            override fun error(error: String) {
                mAct.stopLoading()
                OCVLog.e("OCV - Sex offenders", error)
            }
        })
    }

    // Arguments every screen reads: title, analytics ID, toolbar flag, subtypes, ads and popup.
    private fun featureArgs(feature: FeatureObject, manifest: MainManifestFeed?, toolbar: Boolean): OCVArgs {
        // These keys are set even when their values are null. The three added below are set only
        // when they apply.
        val args = OCVArgs(
            SerialPair("title", feature.title),
            SerialPair("analyticsID", feature.analyticsName),
            SerialPair("toolbar", toolbar),
            SerialPair("subtypes", ArrayList(feature.subtypes?.filterNotNull() ?: listOf())),
            SerialPair("emptyDataTitle", feature.emptyDataTitle)
        )
        if (feature.adsFeed != null) args["adFeed"] = feature.adsFeed
        // popups is non-null here because hasValidPopup returned true.
        if (manifest != null && hasValidPopup(manifest, feature)) args["popup"] = manifest.popups!![feature.popupID]
        // This is non-null only while runFeatureFromPush is running.
        if (pendingPushID != null) args["pushID"] = pendingPushID
        return args
    }

    /**
     * The onboarding popups to show before the feature, or null when none are due: the feature
     * lists none and its type has no onboarding feed, or they were dismissed for good
     * ("OnboardingPopup"/analyticsName). A temporary dismissal ("OnboardingPopupTemp") lets the
     * feature open once without them.
     */
    private fun getOnboardingPopups(feature: FeatureObject, manifest: MainManifestFeed?): ArrayList<PopupObject>? {
        // The feature's popup keys are resolved against the manifest. Unknown keys and a null
        // manifest drop out, which can leave the list empty.
        val popups = ArrayList(feature.onboardingPopups?.mapNotNull { manifest?.popups?.get(it) } ?: listOf())
        // Types in ONBOARDING_TYPES continue even with no listed popups, so the onboarding
        // container still opens for them with an empty list.
        if (popups.isEmpty() && feature.type !in ONBOARDING_TYPES) return null

        // Dismissal flags are keyed by analyticsName, so features with the same analytics name
        // share them.
        val analyticsName = feature.analyticsName ?: ""
        if (transactionCoordinator.load<Boolean>("OnboardingPopup", analyticsName) == true) return null
        // A temporary dismissal is used up: it is reset to false, so this open skips the popups
        // and the next one shows them.
        if (transactionCoordinator.load<Boolean>("OnboardingPopupTemp", analyticsName) == true) {
            transactionCoordinator.cache("OnboardingPopupTemp", analyticsName, false)
            return null
        }
        return popups
    }
}
