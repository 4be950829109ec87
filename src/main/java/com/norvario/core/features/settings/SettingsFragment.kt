/*
 * Builds the app's settings screen as a scrolling list of tappable rows. Each row is a
 * SettingsItem holding a title, at most one icon source and a Delegate that runs on tap.
 * onViewInflated gathers the rows in a fixed order, adding many of them only when the manifest,
 * login state, resources, fragment arguments or the "developer" preference call for them. It then
 * hands the list to an anonymous BaseAdapter whose onBind styles each row and wires its click. The
 * App Version row shows plain version text, and holding it for 4 seconds flips developer mode and
 * runs onViewInflated again to rebuild the list. Separately, when the manifest has a
 * settingsIconFeature, seven taps on the app icon button open a password dialog that is checked by
 * a POST before that feature runs.
 */
package com.norvario.core.features.settings

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.util.Pair
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.base.recycler.BaseAdapter
import com.norvario.core.base.recycler.BaseViewHolder
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.error.OCVLog
import com.norvario.core.features.app_pin_protection.BiometricSettingsFragment
import com.norvario.core.features.page.PageFragment
import com.norvario.core.features.push_3.Push3Handler
import com.norvario.core.features.push_3.Registration
import com.norvario.core.features.settings.developer_mode.DeveloperModeLoginFragment
import com.norvario.core.features.weather.WeatherSettings
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.manifest.runners.ManifestResourceRunner
import com.norvario.core.models.FeatureObject
import com.norvario.core.models.MainManifestFeed
import com.norvario.core.transactions.Delegate
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.transactions.ValueDelegate
import com.norvario.core.utility.AnalyticsManager
import com.norvario.core.utility.LanguageManager
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair
import net.steamcrafted.materialiconlib.MaterialIconView
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.Serializable
import java.util.Locale
import java.util.Vector

/**
 * Every row builder and handler here casts mAct to ManifestActivity, so this fragment must be
 * hosted by one; newInstance is the path that links it to its activity.
 */
class SettingsFragment : OCVFragment() {
    private var settingsRecycler: RecyclerView? = null
    private var appIconIB: ImageButton? = null
    /**
     * Runs the 7-second tap-count reset posted by iconCount; its removeCallbacksAndMessages(null)
     * calls clear only this handler's queue, not the separate one inside the App Version touch
     * listener.
     */
    private val handler = Handler()
    /**
     * Shared coordinator used to share the app, open the privacy and EULA links, and cache the
     * chosen language code.
     */
    private val transactionCoordinator = TransactionCoordinator.getInstance()
    /**
     * Taps on the app icon button since the last reset; reaching 7 opens the password dialog and
     * sets it back to 0.
     */
    private var iconNumCount = 0
    /**
     * Becomes true only after a 7-second reset has fired, so the next tap first clears any reset
     * runnables still queued from earlier taps.
     */
    private var isRunning = false

    override fun onViewInflated() {
        // Built up piece by piece so the Licenses subtitle and the App Version row can show it;
        // for example, versionName "4.1" and versionCode 52 give "4.1 (52) | 5.15.4". If
        // getPackageInfo throws, the catch keeps whatever had been appended before the failure,
        // possibly nothing.
        var versionInfo = ""
        // The loading indicator stays up while the rows are gathered and is stopped just before
        // the adapter is created.
        mAct.startLoading()
        var showAppIcon = false
        try {
            versionInfo += requireContext().packageManager.getPackageInfo(
                requireContext().packageName,
                0
            ).versionName
            versionInfo += " (" + requireContext().packageManager.getPackageInfo(
                requireContext().packageName,
                0
            ).versionCode
            versionInfo += ") | 5.15.4"
        } catch (ignored: Exception) {
        }
        // Rows appear in exactly the order they are added here. onBind keys several layout choices
        // on titles, so renaming "Share Our App", "Notification Settings", "Vertical" or "App
        // Version" changes how those rows are drawn.
        val settingsItems = Vector<SettingsItem>()
        settingsItems.add(
            SettingsItem("Notification Settings", "Register and deregister notification channels", R.drawable.bell_settings) {
                // Creates a push Registration for the activity and opens its dialog on each tap.
                val push = Registration(
                    mAct
                )
                push.initDialog()
            })
        val verifyPush = R.drawable.badge_check
        settingsItems.add(
            SettingsItem("Verify Push Registration", "Check to make sure your push registration is functioning properly.", verifyPush)
            {
                // Verification runs only when notifications are enabled for the app. Otherwise the
                // user gets a dialog whose enable card opens this app's system details page, where
                // notifications can be switched on.
                if (NotificationManagerCompat.from(mAct).areNotificationsEnabled()) {
                    Push3Handler.verifyUserPush(
                        mAct,
                        PushVerifyDelegate(this@SettingsFragment),
                        "true"
                    )
                } else {
                    // Inflated without a parent because OCVDialog.createDialog receives the view
                    // as its content.
                    val dialogView = LayoutInflater.from(mAct).inflate(
                        R.layout.verify_push_permission, null, false
                    ) as LinearLayout
                    val enableCard = dialogView.findViewById<CardView>(R.id.verify_push_permission_enable_card)
                    enableCard.setOnClickListener {
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        val uri =
                            Uri.fromParts("package", mAct.packageName, null)
                        intent.data = uri
                        mAct.startActivity(intent)
                    }
                    val cancelCard = dialogView.findViewById<CardView>(R.id.verify_push_permission_cancel_card)
                    cancelCard.setOnClickListener { OCVDialog.dismiss() }
                    // The cancel card above closes this dialog through the static
                    // OCVDialog.dismiss().
                    OCVDialog.createDialog(mAct, "Verify Push Registration", dialogView)
                }
            })
        val humanResources: Drawable
        val manifest: MainManifestFeed? = (mAct as ManifestActivity).manifest
        // Set when any main-widget view type contains "youtube". Such a widget keeps the
        // Accessibility row hidden unless a submenu widget qualifies on its own.
        var hasYouTubeWidget = false
        if (manifest?.widget?.views != null) {
            for (view in manifest.widget?.views!!) {
                if (view.type.contains("youtube")) {
                    hasYouTubeWidget = true
                    break
                }
            }
        }
        // Kotlin's && binds tighter than ||, so the row shows when (main delay is not 0.0 and the
        // layout contains "widget" and there is no YouTube view) or when any submenu widget
        // qualifies. A null manifest or widget makes delay null, and null != 0.0 is true, so that
        // part then rests on the layout check. Example: delay 5.0, a layout containing "widget"
        // and views without "youtube" shows the row.
        if (manifest?.widget?.delay != 0.0 && manifest?.layout?.contains("widget") == true && !hasYouTubeWidget
            || doAnySubmenuWidgetsUseAutoplay(manifest)
        ) {
            // The !! requires the resource runner to supply a "humanResources" menu icon. MULTIPLY
            // with black turns the icon's colored pixels black while keeping its alpha.
            humanResources =
                ManifestResourceRunner.getInstance().getMenuIcon("humanResources")!!
            humanResources.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY)
            settingsItems.add(SettingsItem("Accessibility Settings", "Access Accessibility Settings Here", humanResources) {
                val args =
                    OCVArgs(
                        SerialPair(
                            "title",
                            "Accessibility Settings"
                        ),
                        SerialPair("toolbar", usesToolbar)
                    )
                FragmentCoordinator.getInstance()
                    .newFragment(AccessibilitySettings.newInstance(args, mAct))
            })
        }
        // Always added; it opens this app's system details page with the same intent the push
        // permission dialog uses.
        settingsItems.add(SettingsItem("Access Controls", "View and change permissions, uninstall, etc.", R.drawable.location_arrow) {
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            val uri = Uri.fromParts("package", mAct.packageName, null)
            intent.data = uri
            mAct.startActivity(intent)
        })
        val languages = manifest?.languages
        // The language row is added only when the manifest lists at least one language; a null or
        // empty list skips it.
        if (!languages.isNullOrEmpty()) {
            val languageSettingsTitle =
                mAct.resources.getString(R.string.language_settings_title)
            val languageSettingsSubtitle =
                mAct.resources.getString(R.string.language_settings_subtitle)
            settingsItems.add(SettingsItem(languageSettingsTitle, languageSettingsSubtitle, R.drawable.settingslangauge) {
                // Read at tap time, so the dialog reflects the language that is current when it
                // opens, not when the list was built.
                val currentLanguageCode = (mAct as ManifestActivity).languageCode
                val dialog = Dialog(mAct)
                val langSettingsObj =
                    LayoutInflater.from(mAct).inflate(R.layout.dialog_language_settings, null, false)
                dialog.setContentView(langSettingsObj)
                // Clears the default dialog window background so only the inflated layout is
                // drawn.
                dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
                val descTV = dialog.findViewById<TextView>(R.id.widget_language_desc)
                val languageResult =
                    LanguageManager.getLanguageFromCode(currentLanguageCode)
                // A code unknown to LanguageManager falls back to the name "English" in the
                // description.
                val languageName = languageResult?.languageName ?: "English"
                val desc = String.format(
                    mAct.resources.getString(R.string.language_settings_desc),
                    languageName
                )
                descTV.text = desc
                // Top divider. buildLanguageButton adds another divider under each button it adds,
                // so every button sits between two lines.
                val dividerLine = View(mAct)
                dividerLine.setBackgroundColor(Color.GRAY)
                dividerLine.layoutParams =
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        mAct.getDP(1)
                    )
                // Buttons are appended into languages_container after the top divider, in the
                // order they are built below.
                val linearLayout = dialog.findViewById<LinearLayout>(R.id.languages_container)
                linearLayout.addView(dividerLine)

                //Always show English button
                if (currentLanguageCode != "en") {
                    // Skipped when English is already current, because the current language never
                    // gets a button.
                    buildLanguageButton("en", linearLayout, dialog)
                }
                // The manifest codes are sorted by LanguageManager's sortOrder, and codes it does
                // not know sort last at 1000. For example, if es has order 1 and fr has order 2,
                // an unknown code comes after both: es, fr, unknown. buildLanguageButton then
                // drops any code outside en, es, fr and it.
                for (availableLangCode in (mAct as ManifestActivity).manifest?.languages!!.sortedBy {
                    LanguageManager.getLanguageFromCode(it)?.sortOrder
                        ?: 1000
                }) {
                    // The current language is left out; the dialog's description already names it.
                    if (currentLanguageCode != availableLangCode) {
                        buildLanguageButton(availableLangCode, linearLayout, dialog)
                    }
                }
                dialog.findViewById<View>(R.id.cancel_btn).setOnClickListener { dialog.dismiss() }
                dialog.show()
            })
        }
        // Go through and fetch the weather view
        var hasWeatherFeature = false
        // A used feature of type "9" or "weather" counts as a weather feature, and the loop stops
        // at the first one.
        for (feature in (mAct as ManifestActivity).getAllUsedFeatures()) {
            if (feature.type == "9" || feature.type == "weather") {
                hasWeatherFeature = true
                break
            }
        }
        var hasWeatherView = false
        // Weather views in the main widget count only when the layout contains "widget".
        if (manifest?.layout?.contains("widget") == true) {
            if (manifest.widget?.views != null) {
                for (view in manifest.widget?.views!!) {
                    if (view.type == "weather" || view.type == "weatherHourly") {
                        hasWeatherView = true
                        break
                    }
                }
            }
        }
        // Any one of the three sources is enough to add the Weather Settings row.
        if (hasWeatherFeature || hasWeatherView || manifest?.navBarLeftWeatherWidget == true) {
            settingsItems.add(SettingsItem("Weather Settings", "Toggle between using the current location for weather and the built-in location", R.drawable.cloud_sun) {
                val args =
                    OCVArgs(
                        SerialPair("title", "Settings"),
                        SerialPair("fromSettingsFrag", true),
                        SerialPair("toolbar", true)
                    )
                FragmentCoordinator.getInstance().newFragment(
                    WeatherSettings.newInstance(
                        args,
                        mAct
                    )
                )
            })
        }

        // Show delete account if it is on
        if ((mAct as ManifestActivity).isUserLoggedIn && (mAct as ManifestActivity).manifest?.login?.showDeleteAccount == true) {
            // Besides the showDeleteAccount flag, a non-empty deleteAccountFeature key is
            // required. At tap time that key is looked up in the features map, and the !! calls
            // require the feature to exist there.
            if (!(mAct as ManifestActivity).manifest?.login?.deleteAccountFeature.isNullOrEmpty()) {
                settingsItems.add(SettingsItem("Delete Account", "Tap to delete account.", R.drawable.exit) {
                    ManifestActionRunner.getInstance().runFeature(
                        (mAct as ManifestActivity).manifest,
                        (mAct as ManifestActivity).manifest!!.features!![(mAct as ManifestActivity).manifest!!.login!!.deleteAccountFeature]!!
                    )
                })
            }
        }

        // Show logout if needed
        if ((mAct as ManifestActivity).isUserLoggedIn && !(mAct as ManifestActivity).isAllInOnePublic) {
            // Offered to logged-in users unless isAllInOnePublic is set. After signOut, apps
            // flagged isAllInOnePrivate or isDropdown rebuild from a new manifest, and the rest
            // call rebuild.
            settingsItems.add(SettingsItem("Sign Out", "Tap to sign out of the app.", R.drawable.exit) {
                (mAct as ManifestActivity).signOut()
                if ((mAct as ManifestActivity).isAllInOnePrivate || (mAct as ManifestActivity).isDropdown) {
                    (mAct as ManifestActivity).rebuildNewManifest()
                } else {
                    (mAct as ManifestActivity).rebuild()
                }
            })
        }

        //Show the Biometrics config screen
        var hasBiometricFeature = false
        if (manifest?.features != null) {
            var feature: FeatureObject
            // Stops at the first feature with enableBiometrics set; the !! holds because each key
            // comes from the same map being read.
            for (featureKey in manifest.features?.keys!!) {
                feature = manifest.features?.get(featureKey)!!
                if (feature.enableBiometrics) {
                    hasBiometricFeature = true
                    break
                }
            }
        }
        // The null check and enableBiometrics are joined by && before ||, so the row shows when
        // the original login object enables biometrics or when any feature does.
        if (((mAct as ManifestActivity).originalLoginObject != null) && (mAct as ManifestActivity).originalLoginObject!!.enableBiometrics || hasBiometricFeature) {
            settingsItems.add(SettingsItem("Biometric Settings", "Tap to open Biometric Settings.", R.drawable.fingerprint_black) {
                val args =
                    OCVArgs(
                        SerialPair(
                            "title",
                            "Biometric Settings"
                        ),
                        SerialPair("analyticsID", "biometricSettings"),
                        SerialPair("toolbar", true)
                    )
                FragmentCoordinator.getInstance().newFragment(
                    BiometricSettingsFragment.newInstance(
                        args,
                        mAct
                    )
                )
            })
        }
        // Always added; the subtitle names the app through the app_name string resource.
        settingsItems.add(SettingsItem("Share Our App", "Share a link to the " + getString(R.string.app_name) + " app!", R.drawable.share_alt) { transactionCoordinator.shareApp() })
        // Developer-only rows appear while the "developer" preference is true. The long press on
        // the App Version row flips that preference and rebuilds this list.
        if (mAct.preferences.getBoolean("developer", false)) {
            settingsItems.add(SettingsItem("Last Session Log", "View the log of the last session", R.drawable.checklist) {
                FragmentCoordinator.getInstance().newFragment(
                    LogFragment.newInstance(
                        mAct, null
                    )
                )
            })
            settingsItems.add(SettingsItem("Push Token", "Share the push token", R.drawable.report) { mAct.preferences.getString("push3_token", "No push token found!") })
            settingsItems.add(SettingsItem("Feature Version Submission", "Submit the app's current versions to the Control Panel", R.drawable.submit_a_tip) {
                // Collects email and password in a dialog. On submit, it POSTs them together with
                // the version code, version name, "android" and the core feature version as form
                // pairs.
                val dialog = Dialog(mAct, R.style.OCVDefaultDialog)
                val inflater = LayoutInflater.from(mAct).inflate(
                    R.layout.version_dialog, null, false
                )
                dialog.setContentView(inflater)
                // Both fields are read when submit is pressed, so whatever is typed at that moment
                // is sent.
                val emailET = dialog.findViewById<EditText>(R.id.feature_username)
                val passET = dialog.findViewById<EditText>(R.id.feature_password)
                dialog.findViewById<View>(R.id.feature_submit)
                    .setOnClickListener {
                        try {
                            val pInfo = mAct.packageManager.getPackageInfo(
                                mAct.packageName,
                                0
                            )
                            APICoordinator.getInstance().POST(
                                "https://api.myocv.com/",
                                "apps/feature/version",
                                object : ReturnDelegate<String> {
                                    override fun receive(result: String) {
                                        // Success is judged by the response text containing "200".
                                        // Any other response keeps the dialog open, shows a toast
                                        // and logs the response.
                                        if (result.contains("200")) {
                                            dialog.dismiss()
                                        } else {
                                            mAct.displayToast("Error submitting the versioning")
                                            OCVLog.e(
                                                "OCV - Information",
                                                result
                                            )
                                        }
                                    }

                                    override fun error(error: String) {
                                    }
                                },
                                Pair("email", emailET.text.toString()),
                                Pair("pass", passET.text.toString()),
                                Pair("parseFeed", "" + pInfo.versionCode),
                                Pair("version", pInfo.versionName),
                                Pair("os", "android"),
                                Pair("features[Core Feature Version]", "5.15.4")
                            )
                        } catch (e: PackageManager.NameNotFoundException) {
                            // Only getPackageInfo on this app's own package can throw here; the
                            // stack trace is printed and nothing is posted.
                            e.printStackTrace()
                        }
                    }
                dialog.show()
            })
        }
        // ACTION_VIEW on the store details URL for this package. setPackage restricts which app
        // may handle the intent to the named store package.
        settingsItems.add(SettingsItem("Review on App Store", "Opens the Play Store where you can review the app", R.drawable.star) {
            val intent =
                Intent(Intent.ACTION_VIEW)
            intent.data =
                Uri.parse("https://play.google.com/store/apps/details?id=" + mAct.packageName)
            intent.setPackage("com.android.vending")
            startActivity(intent)
        })
        // Opens DevFeedbackFragment with empty arguments.
        settingsItems.add(SettingsItem("Send App Diagnostic Report", "Submit feedback directly to the development team.", R.drawable.comments_settings) {
            FragmentCoordinator.getInstance().newFragment(
                DevFeedbackFragment.newInstance(
                    mAct, OCVArgs()
                )
            )
        })

        // Now the extras, which is handled by settingsExtraFeatures array
        val settingsExtraFeatures = manifest?.settingsExtraFeatures
        // Each entry is a key into the manifest's features map. Keys with no feature are skipped,
        // and every feature that is found needs a non-null title because of the !! below.
        if (settingsExtraFeatures != null) {
            val iterator: Iterator<String> = settingsExtraFeatures.iterator()
            while (iterator.hasNext()) {
                val feature = (mAct as ManifestActivity).manifest?.features?.get(iterator.next())
                if (feature != null) {
                    // runner and localManifest are captured when the row is built, so a tap runs
                    // the feature against the manifest held at that moment.
                    val runner = ManifestActionRunner.getInstance()
                    val localManifest: MainManifestFeed? = (mAct as ManifestActivity).manifest
                    // Icon precedence is a named menu icon (tinted black), then an image URL that
                    // Glide loads in onBind, then none. Passing null resolves to the Int?
                    // constructor, the only one whose icon parameter is nullable.
                    if (!feature.image.isNullOrEmpty()) {
                        val menuIcon = ManifestResourceRunner.getInstance().getMenuIcon(feature.image)!!
                        menuIcon.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY)
                        settingsItems.add(SettingsItem(feature.title!!, "Extra Feature Settings Button", menuIcon) {
                            runner.runFeature(
                                localManifest,
                                feature
                            )
                        })
                    } else if (!feature.imageURL.isNullOrEmpty()) {
                        settingsItems.add(SettingsItem(feature.title!!, "Extra Feature Settings Button", feature.imageURL!!) {
                            runner.runFeature(
                                localManifest,
                                feature
                            )
                        })
                    } else {
                        settingsItems.add(SettingsItem(feature.title!!, "Extra Feature Settings Button", null) {
                            runner.runFeature(
                                localManifest,
                                feature
                            )
                        })
                    }
                }
            }
        }
        // Added when the fragment arguments hold a "vertical" value other than "none", compared
        // ignoring case. onBind gives this row its own click listener instead of calling its empty
        // delegate.
        if (arguments!!["vertical"] != null && !(arguments!!["vertical"] as String?).equals(
                "none",
                ignoreCase = true
            )
        ) {
            settingsItems.add(SettingsItem("Vertical", "Vertical for current app.", R.drawable.moreplus) { })
        }
        // Opens PageFragment with a feed argument and an analytics ID for the statement.
        settingsItems.add(SettingsItem("Accessibility Statement", "View developer accessibility statement.", R.drawable.accessibility_statement) {
            val args = OCVArgs(
                SerialPair(
                    "title",
                    "Accessibility Statement"
                ),
                SerialPair(
                    "feed",
                    "https://cdn.myocv.com/legal/accessibilityStatement.json"
                ),
                SerialPair("analyticsID", "accessibilityStatement")
            )
            FragmentCoordinator.getInstance().newFragment(PageFragment.newInstance(args, mAct))
        })
        // The subtitle carries versionInfo. A tap reads the raw licenses resource line by line,
        // adds back a newline after each line, and shows the text in a scrollable dialog.
        settingsItems.add(SettingsItem("Licenses", versionInfo, R.drawable.file_certificate) {
            val view = LayoutInflater.from(mAct).inflate(
                R.layout.license_view, null, false
            ) as ScrollView
            val licenseText = view.findViewById<TextView>(R.id.license_text)
            val inputStream = resources.openRawResource(R.raw.licenses)
            val textBuilder = StringBuilder()
            try {
                // use closes the reader, and with it the raw stream, even on IOException; any text
                // read before a failure is still shown.
                BufferedReader(InputStreamReader(inputStream)).use { reader ->
                    while (true) {
                        val line = reader.readLine() ?: break
                        textBuilder.append(line).append("\n")
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            licenseText.text = textBuilder.toString()
            OCVDialog.createDialog(
                mAct,
                "License Information",
                view
            )
        })
        // Depends on the customPrivacyPolicy boolean resource and takes the policy name and feed
        // link from string resources.
        if (resources.getBoolean(R.bool.customPrivacyPolicy)) {
            settingsItems.add(SettingsItem(getString(R.string.customPrivacyPolicyName) + " Privacy Policy", "View " + getString(R.string.customPrivacyPolicyName) + " privacy policy.", R.drawable.lock_alt) {
                val args = OCVArgs(
                    Pair<String, Serializable>(
                        "title",
                        getString(R.string.customPrivacyPolicyName) + " Privacy Policy"
                    ),
                    Pair<String, Serializable>("feed", getString(R.string.customPrivacyPolicyLink)),
                    Pair<String, Serializable>("analyticsID", "privacyPolicy")
                )
                FragmentCoordinator.getInstance().newFragment(
                    PageFragment.newInstance(args, mAct)
                )
            })
        }
        settingsItems.add(SettingsItem("Privacy Policy", "View developer privacy policy.", R.drawable.lock_alt) {
            transactionCoordinator.openLink(
                "https://cdn.myocv.com/legal/ocvapps-privacy-english.html"
            )
        })
        settingsItems.add(SettingsItem("EULA", "View developer EULA", R.drawable.shield_check) { transactionCoordinator.openLink("https://cdn.myocv.com/legal/ocvapps-eula-english.html") })
        // Always listed; it opens DeveloperModeLoginFragment with a toolbar.
        settingsItems.add(SettingsItem("Developer Mode", "Access developer settings and functions.", R.drawable.lock_alt) {
            val args =
                OCVArgs(
                    SerialPair("title", "Developer Mode"),
                    SerialPair("toolbar", true)
                )
            FragmentCoordinator.getInstance().newFragment(
                DeveloperModeLoginFragment.newInstance(
                    args,
                    mAct
                )
            )
        })
        // The only row built with devSecret true, which makes onBind attach the long-press
        // developer toggle. Its delegate is empty because onBind replaces the card's content with
        // version text.
        settingsItems.add(SettingsItem("App Version", "Version information for this app.", R.drawable.moreplus, { }, true))
        // The casts and !! require the settings_frag layout to contain settings_list and
        // app_icon_btn.
        settingsRecycler = findViewById(R.id.settings_list) as RecyclerView?
        settingsRecycler!!.layoutManager = LinearLayoutManager(mAct)
        appIconIB = findViewById(R.id.app_icon_btn) as ImageButton?
        if (manifest?.features?.containsKey("settingsIconFeature") == true) {
            showAppIcon = true
        }
        // The icon button gets this fragment as its click listener only when the manifest has
        // settingsIconFeature, so otherwise taps are never counted.
        if (showAppIcon) {
            appIconIB!!.setOnClickListener(this)
        }
        // All rows are collected by this point, so the loading indicator is stopped before the
        // adapter is built.
        mAct.stopLoading()
        // Receives the recycler, the full row list and the settings_item layout. The list is not
        // changed after this, so updating it means calling onViewInflated again, as the long press
        // does.
        val settingsAdapter: BaseAdapter<SettingsViewHolder, SettingsItem> =
            object : BaseAdapter<SettingsViewHolder, SettingsItem>(
                mAct,
                settingsRecycler,
                settingsItems,
                R.layout.settings_item
            ) {
                override fun instantiateViewHolder(
                    parent: ViewGroup,
                    viewType: Int
                ): SettingsViewHolder {
                    // getView(parent) supplies the row view, and SettingsViewHolder keeps
                    // references to its parts so onBind can rearrange and restore them.
                    return SettingsViewHolder(getView(parent))
                }

                override fun onBind(
                    holder: SettingsViewHolder,
                    item: SettingsItem,
                    position: Int
                ) {
                    // Holders are recycled across rows, so every bind first undoes whatever the
                    // two special rows did to this holder.
                    val itemCard = holder.itemView.findViewById<CardView>(R.id.settings_card)
                    // An App Version bind leaves a TextView as the card's only child. Putting the
                    // original layout back and calling resetSettingsCell restores a normal row.
                    if (itemCard.getChildAt(0) is TextView) {
                        itemCard.removeAllViews()
                        // holder.layout is the settings_container found by bindViews; it goes back
                        // in as the card's only child.
                        itemCard.addView(holder.layout)
                        resetSettingsCell(itemCard)
                    }
                    // A holder last bound as the Vertical row holds only its logo and chevron: put
                    // the row's icon, title and chevron back.
                    if (holder.title!!.parent == null) {
                        holder.layout!!.removeAllViews()
                        holder.layout!!.addView(holder.icon)
                        holder.layout!!.addView(holder.title)
                        holder.layout!!.addView(holder.chevron)
                        // Clears the label the Vertical branch set, so a normal row is announced
                        // by its own content.
                        holder.layout!!.contentDescription = null
                    }
                    // The row type is chosen by title: "Vertical" first, then "App Version", then
                    // every other row.
                    if (item.title == "Vertical") {
                        val logo = ImageView(mAct)
                        // Each known vertical name picks its own logo and a spelled-out
                        // accessibility label. An unknown name or a missing value gets the default
                        // logo and label.
                        if (arguments!!["vertical"] != null) {
                            when (arguments!!["vertical"] as String?) {
                                "myOCV" -> {
                                    logo.setImageDrawable(
                                        ContextCompat.getDrawable(
                                            requireContext(),
                                            R.drawable.buildby_ocv
                                        )
                                    )
                                    holder.layout!!.contentDescription =
                                        "Built by O C V Apps"
                                }

                                "thePoliceApp" -> {
                                    logo.setImageDrawable(
                                        ContextCompat.getDrawable(
                                            requireContext(),
                                            R.drawable.buildby_police
                                        )
                                    )
                                    holder.layout!!.contentDescription =
                                        "Built by The Police App.com"
                                }

                                "theUtilityApp" -> {
                                    logo.setImageDrawable(
                                        ContextCompat.getDrawable(
                                            requireContext(),
                                            R.drawable.built_by_utility
                                        )
                                    )
                                    holder.layout!!.contentDescription =
                                        "Built by The Utility App.com"
                                }

                                "theSheriffApp" -> {
                                    logo.setImageDrawable(
                                        ContextCompat.getDrawable(
                                            requireContext(),
                                            R.drawable.buildby_sheriff
                                        )
                                    )
                                    holder.layout!!.contentDescription =
                                        "Built by The Sheriff App.com"
                                }

                                "theGovApp" -> {
                                    logo.setImageDrawable(
                                        ContextCompat.getDrawable(
                                            requireContext(),
                                            R.drawable.builtby_gov
                                        )
                                    )
                                    holder.layout!!.contentDescription =
                                        "Built by The Gov App.com"
                                }

                                "theFireDepartmentApp" -> {
                                    logo.setImageDrawable(
                                        ContextCompat.getDrawable(
                                            requireContext(),
                                            R.drawable.buildby_fire
                                        )
                                    )
                                    holder.layout!!.contentDescription =
                                        "Built by The Fire Department App.com"
                                }

                                "myEMAApp" -> {
                                    logo.setImageDrawable(
                                        ContextCompat.getDrawable(
                                            requireContext(),
                                            R.drawable.buildby_ema
                                        )
                                    )
                                    holder.layout!!.contentDescription =
                                        "Built by my E M A App.com"
                                }

                                "thePublicHealthApp" -> {
                                    logo.setImageDrawable(
                                        ContextCompat.getDrawable(
                                            requireContext(),
                                            R.drawable.buildby_publichealth
                                        )
                                    )
                                    holder.layout!!.contentDescription =
                                        "Built by The Public Health App.com"
                                }

                                else -> {
                                    logo.setImageDrawable(
                                        ContextCompat.getDrawable(
                                            requireContext(),
                                            R.drawable.buildby_ocv
                                        )
                                    )
                                    holder.layout!!.contentDescription =
                                        "Built by O C V Apps"
                                }
                            }
                        } else {
                            logo.setImageDrawable(
                                ContextCompat.getDrawable(
                                    requireContext(),
                                    R.drawable.buildby_ocv
                                )
                            )
                            holder.layout!!.contentDescription = "Built by O C V Apps"
                        }
                        // 100x50 dp with weight 0.9, so the logo takes most of the row and the
                        // chevron that follows keeps the rest.
                        logo.layoutParams = LinearLayout.LayoutParams(
                            mAct.getDP(100), mAct.getDP(50), 0.9f
                        )
                        (holder.itemView.layoutParams as RecyclerView.LayoutParams).topMargin =
                            mAct.getDP(10)
                        // Detaches the icon and title so only the logo and chevron remain. The
                        // holder still references them, which the restore step at the top of
                        // onBind relies on.
                        holder.layout!!.removeAllViews()
                        holder.layout!!.addView(logo)
                        holder.layout!!.addView(holder.chevron)
                        // Taps open VerticalsFragment directly rather than going through the
                        // item's delegate.
                        holder.layout!!.setOnClickListener {
                            val args = OCVArgs()
                            FragmentCoordinator.getInstance().newFragment(
                                VerticalsFragment.newInstance(
                                    args,
                                    mAct
                                )
                            )
                        }
                    } else if (item.title == "App Version") {
                        (holder.itemView.layoutParams as RecyclerView.LayoutParams).topMargin =
                            mAct.getDP(10)
                        // The card's child layout is removed entirely and replaced by a single
                        // TextView, with corners, elevation and compat padding turned off;
                        // resetSettingsCell later turns these back on.
                        itemCard.removeAllViews()
                        itemCard.radius = 0f
                        itemCard.cardElevation = 0f
                        itemCard.useCompatPadding = false
                        itemCard.setCardBackgroundColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.almostwhite
                            )
                        )
                        // Padded 8 dp on the start side only; the text is the versionInfo captured
                        // when this list was built.
                        val versionTV = TextView(mAct)
                        versionTV.setPadding(mAct.getDP(8), 0, 0, 0)
                        versionTV.text = versionInfo
                        itemCard.addView(versionTV)
                        // Only the App Version row has isDevSecret; the touch listener below
                        // toggles developer mode on a press held for 4 seconds.
                        if (item.isDevSecret) {
                            holder.itemView.setOnTouchListener(object : View.OnTouchListener {
                                // Raw screen coordinates from ACTION_DOWN, compared on each move
                                // to detect dragging.
                                private var initialX = -1f
                                private var initialY = -1f
                                // Separate from the fragment's handler, so tap-count resets and
                                // this long-press timer cannot cancel each other.
                                private val handler = Handler()
                                private val mLongPressed: Runnable = object : Runnable {
                                    override fun run() {
                                        // Flips the "developer" preference, shows a toast, then
                                        // re-runs onViewInflated so the developer-only rows are
                                        // added or removed.
                                        if (mAct.preferences.getBoolean("developer", false)) {
                                            mAct.preferences.edit()
                                                .putBoolean("developer", false).apply()
                                            mAct.displayToast("You are now not a developer! Boo!")
                                        } else {
                                            mAct.preferences.edit().putBoolean("developer", true)
                                                .apply()
                                            mAct.displayToast("You are now a developer! Yay!")
                                        }
                                        onViewInflated()
                                        // Also discards any other queued copy of this runnable on
                                        // this handler.
                                        handler.removeCallbacks(this)
                                    }
                                }

                                override fun onTouch(v: View, event: MotionEvent): Boolean {
                                    when (event.action) {
                                        MotionEvent.ACTION_DOWN -> {
                                            v.isPressed = true
                                            // The toggle fires if the press is held for 4000 ms
                                            // without lifting or dragging.
                                            handler.postDelayed(mLongPressed, 4000)
                                            initialX = event.rawX
                                            initialY = event.rawY
                                        }
                                        MotionEvent.ACTION_MOVE -> {
                                            // Cancels only when the finger moves more than 1 pixel
                                            // on both axes; for example, a move of 5 px in x and 0
                                            // px in y keeps the timer running. Returning false
                                            // here leaves that move event unconsumed.
                                            if (Math.abs(event.rawX - initialX) > 1 &&
                                                Math.abs(event.rawY - initialY)
                                                > 1
                                            ) {
                                                handler.removeCallbacks(mLongPressed)
                                                v.isPressed = false
                                                return false
                                            }
                                        }
                                        // Lifting before 4 seconds cancels the toggle and still
                                        // reports a normal click through performClick.
                                        MotionEvent.ACTION_UP -> {
                                            v.isPressed = false
                                            handler.removeCallbacks(mLongPressed)
                                            v.performClick()
                                        }
                                        else -> {}
                                    }
                                    // Consuming the events keeps the view's own touch handling
                                    // from also reacting, so clicks come only from the
                                    // performClick above.
                                    return true
                                }
                            })
                        }
                    } else {
                        // Share Our App and Notification Settings get a 10 dp gap above them;
                        // every other ordinary row uses -8 dp, pulling it up toward the card
                        // above.
                        if (item.title == "Share Our App" || item.title == "Notification Settings") {
                            (holder.itemView.layoutParams as RecyclerView.LayoutParams).topMargin =
                                mAct.getDP(10)
                        } else {
                            (holder.itemView.layoutParams as RecyclerView.LayoutParams).topMargin =
                                mAct.getDP(-8)
                        }
                        holder.title!!.text = item.title
                        // One icon source per item: iconRes wins, then iconDrawable, then iconURL.
                        if (item.iconRes != null) {
                            holder.icon!!
                                .setImageDrawable(
                                    ContextCompat.getDrawable(
                                        requireContext(),
                                        item.iconRes!!
                                    )
                                )
                        } else if (item.iconDrawable != null) {
                            holder.icon!!.setImageDrawable(item.iconDrawable)
                        } else if (item.iconURL != null) {
                            // Glide loads the URL asynchronously into the icon view; the null
                            // check skips loading if bindViews found no icon.
                            if (holder.icon != null) {
                                Glide.with(mAct)
                                    .load(item.iconURL)
                                    .into(holder.icon!!)
                            }
                        }
                        // Replaces any listener from an earlier bind. A ValueDelegate receives the
                        // bound holder, and any other Delegate runs through item.execute().
                        holder.layout!!.setOnClickListener {
                            if (item.delegate is ValueDelegate<*>) {
                                (item.delegate as ValueDelegate<SettingsViewHolder?>).execute(
                                    holder
                                )
                            } else {
                                item.execute()
                            }
                        }
                    }
                }
            }
    }

    /**
     * Restores the standard card style of 48 dp minimum height, 3 dp elevation, 14 dp corners,
     * compat padding and a white background, which an App Version bind turns off. onBind calls it
     * only when recovering a card from that state.
     */
    fun resetSettingsCell(itemCard: CardView) {
        itemCard.minimumHeight = mAct.getDP(48)
        itemCard.cardElevation = mAct.getDP(3).toFloat()
        itemCard.radius = mAct.getDP(14).toFloat()
        itemCard.useCompatPadding = true
        itemCard.setCardBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.white
            )
        )
    }

    /**
     * Points the base fragment at settings_frag, the layout that onViewInflated searches for the
     * list and the icon button.
     */
    override fun setLayoutID() {
        layoutID = R.layout.settings_frag
    }

    /**
     * Only the app icon button is handled, and it gets this listener only when the manifest has
     * settingsIconFeature.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.app_icon_btn -> iconCount()
            else -> {
            }
        }
    }

    /**
     * Each tap vibrates for 300 ms and adds one to iconNumCount. Earlier resets stay queued, so
     * the first tap's reset decides the outcome. Seven taps between 0 and 5 s open the dialog
     * before that reset fires at 7 s. A tap at 8 s instead finds the count already back at 0,
     * clears the leftover resets because isRunning is true, and starts over at 1.
     */
    private fun iconCount() {
        val vibrator: Vibrator
        vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (isRunning) {
            handler.removeCallbacksAndMessages(null)
            isRunning = false
        }
        iconNumCount++
        vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE))
        // On the seventh tap, the dialog opens, the count returns to 0 and all pending resets are
        // dropped.
        if (iconNumCount == 7) {
            iconPress()
            iconNumCount = 0
            handler.removeCallbacksAndMessages(null)
            isRunning = false
        } else {
            // After 7 s, the count is cleared and two 100 ms vibrate calls mark the reset.
            handler.postDelayed({
                iconNumCount = 0
                vibrator.vibrate(
                    VibrationEffect.createOneShot(
                        100,
                        VibrationEffect.DEFAULT_AMPLITUDE
                    )
                )
                vibrator.vibrate(
                    VibrationEffect.createOneShot(
                        100,
                        VibrationEffect.DEFAULT_AMPLITUDE
                    )
                )
                isRunning = true
            }, 7000)
        }
    }

    /**
     * Returns true at the first submenu section whose widget has a non-null, non-zero delay and no
     * view type containing "youtube". Null submenus give false, and null sections are skipped.
     * Example: sections with delay 0.0, then 3.0 with only an image view, return true at the
     * second.
     */
    private fun doAnySubmenuWidgetsUseAutoplay(localManifest: MainManifestFeed?): Boolean {
        val submenus = localManifest?.submenus ?: return false
        for (s in submenus.values) {
            val sections = s?.sections ?: continue
            for (ds in sections) {
                val delay = ds.widget?.delay
                // Unlike the main-widget check in onViewInflated, a missing widget or delay here
                // gives null and does not count.
                if (delay != 0.0 && delay != null) {
                    var hasYouTubeWidget = false
                    if (ds.widget?.views != null) {
                        for (view in ds.widget?.views!!) {
                            if (view.type.contains("youtube")) {
                                hasYouTubeWidget = true
                                break
                            }
                        }
                    }
                    if (!hasYouTubeWidget) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Holds the four parts of settings_item found by bindViews. The fields keep them reachable
     * while onBind has them detached from the layout.
     */
    inner class SettingsViewHolder(itemView: View) : BaseViewHolder(itemView) {
        var title: TextView? = null
        var icon: ImageView? = null
        var chevron: MaterialIconView? = null
        var layout: LinearLayout? = null
        override fun bindViews() {
            title = itemView.findViewById<TextView>(R.id.settings_title)
            icon = itemView.findViewById<ImageView>(R.id.settings_icon)
            chevron = itemView.findViewById<MaterialIconView>(R.id.item_go)
            layout = itemView.findViewById<LinearLayout>(R.id.settings_container)
        }
    }

    /**
     * Each constructor sets at most one icon field, and none when the first constructor is given
     * null; onBind reads them in the order iconRes, iconDrawable, iconURL.
     */
    inner class SettingsItem {
        val title: String
        val description: String
        var iconRes: Int? = null
        var iconDrawable: Drawable? = null
        var iconURL: String? = null
        val delegate: Delegate
        /**
         * Set only through the five-argument constructor.
         */
        var isDevSecret = false
            private set

        constructor(title: String, description: String, iconRes: Int?, onClick: Delegate) {
            this.title = title
            this.description = description
            this.iconRes = iconRes
            delegate = onClick
        }

        constructor(
            title: String,
            description: String,
            iconDrawable: Drawable,
            onClick: Delegate
        ) {
            this.title = title
            this.description = description
            this.iconDrawable = iconDrawable
            delegate = onClick
        }

        constructor(title: String, description: String, iconURL: String, onClick: Delegate) {
            this.title = title
            this.description = description
            this.iconURL = iconURL
            delegate = onClick
        }

        /**
         * Used here only for the App Version row.
         */
        constructor(
            title: String,
            description: String,
            iconRes: Int,
            onClick: Delegate,
            devSecret: Boolean
        ) {
            this.title = title
            this.description = description
            this.iconRes = iconRes
            delegate = onClick
            isDevSecret = devSecret
        }

        /**
         * The plain call used when the delegate is not a ValueDelegate.
         */
        fun execute() {
            delegate.execute()
        }
    }

    /**
     * Opens a non-cancelable password dialog for the settingsIconFeature, or shows a toast when
     * the manifest lacks that feature. A non-empty entry is POSTed to the pin check path as
     * password + "/secretPin". A response containing "PIN verified" stores the password under
     * "secretPinString", closes the dialog and runs the feature. Any other response shows an
     * access-denied toast and leaves the dialog open.
     */
    private fun iconPress() {
        val localManifest: MainManifestFeed? = (mAct as ManifestActivity).manifest
        val map = localManifest?.features
        if (map != null && map.containsKey("settingsIconFeature")) {
            // The !! holds because containsKey was just checked on the same map.
            val secretFeature = map["settingsIconFeature"]!!
            val dialogView = LayoutInflater.from(activity).inflate(R.layout.custom_settings_dialog_box, null)
            val passwordET = dialogView.findViewById<EditText>(R.id.passwordET)
            val cancelBtn = dialogView.findViewById<Button>(R.id.cancelBtn)
            val goBtn = dialogView.findViewById<Button>(R.id.goBtn)
            val builder = AlertDialog.Builder(requireContext())
            // With setCancelable(false), only the cancel button or a verified password closes the
            // dialog.
            builder.setCancelable(false)
            builder.setView(dialogView)
            val dialog = builder.create()
            dialog.show()
            // PasswordFieldWatcher is given the field and this fragment and is notified on each
            // text change.
            val passwordTextWatcher = PasswordFieldWatcher(passwordET, this@SettingsFragment)
            passwordET.addTextChangedListener(passwordTextWatcher)
            cancelBtn.setOnClickListener { dialog.dismiss() }
            goBtn.setOnClickListener {
                // An empty field turns the border red and shows a toast without sending a request.
                if (passwordET.text.toString().isNotEmpty()) {
                    val password = passwordET.text.toString()
                    APICoordinator.getInstance().POST(
                        "https://api.myocv.com/apps/pin/check/",
                        password + "/secretPin",
                        object : ReturnDelegate<String> {
                            override fun receive(value: String) {
                                if (value.contains("PIN verified")) {
                                    mAct.preferences.edit()
                                        .putString("secretPinString", password).apply()
                                    dialog.dismiss()
                                    // runFeature goes through runOnUiThread, so it runs on the
                                    // main thread whichever thread delivers the response.
                                    mAct.runOnUiThread {
                                        ManifestActionRunner.getInstance()
                                            .runFeature(
                                                (mAct as ManifestActivity).manifest,
                                                secretFeature
                                            )
                                    }
                                } else {
                                    mAct.displayToast("Access Denied: Incorrect Password")
                                }
                            }

                            override fun error(error: String) {
                            }
                        }
                    )
                } else {
                    passwordET.background = ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.rounded_grey_red_stroke
                    )
                    Toast.makeText(
                        requireContext(),
                        "Oops! You left the password field blank...",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        } else {
            Toast.makeText(
                requireContext(),
                "Uh oh! It looks like the secret page hasn't been set correctly. Please contact support.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Appends one button plus a divider line for a language code. A tap caches the code, reports
     * it to analytics and switches the default Locale and the resources' configuration to it. It
     * then rebuilds from a new manifest and closes the dialog.
     */
    private fun buildLanguageButton(languageCode: String, parent: LinearLayout, dialog: Dialog) {
        val button = Button(mAct, null, R.style.OCVOption)

        // Only these four codes get a button; a manifest language outside them is left out of the
        // dialog without any notice.
        if (!listOf("en", "es", "fr", "it").contains(languageCode)) return

        val languageResult = LanguageManager.getLanguageFromCode(languageCode)
        val languageName = languageResult?.languageName ?: ""
        button.text = languageName
        button.foreground = ContextCompat.getDrawable(requireContext(), R.drawable.ripple_bg_rounded)
        button.textSize = 25f
        button.textAlignment = View.TEXT_ALIGNMENT_CENTER
        val language =
            LanguageManager.getLanguageFromCode(languageCode)
        button.contentDescription =
            "Change language to " + language?.languageName

        button.setPadding(mAct.getDP(10), mAct.getDP(10), mAct.getDP(10), mAct.getDP(10))

        button.setOnClickListener {
            // Cached before the rebuild is started, under the "Language" group and the
            // "currentLanguageCode" key.
            transactionCoordinator.cache("Language", "currentLanguageCode", languageCode)
            AnalyticsManager.openLang(languageCode)

            val res = resources
            val conf = res.configuration
            val loc = Locale(languageCode)
            // Changes both the default locale and this Resources' configuration, so later string
            // lookups through these resources use the new language.
            Locale.setDefault(loc)
            conf.setLocale(loc)
            mAct.createConfigurationContext(conf)
            res.updateConfiguration(conf, res.displayMetrics)
            (mAct as ManifestActivity).rebuildNewManifest()
            dialog.dismiss()

        }

        // Each button is followed by its own 1 dp gray divider, like the one placed at the top of
        // the container.
        parent.addView(button)

        val dividerLine = View(mAct)
        dividerLine.setBackgroundColor(Color.GRAY)
        dividerLine.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                mAct.getDP(1)
        )
        parent.addView(dividerLine)
    }

    /**
     * Creates the fragment, links it to the coordinator activity and stores args as a Serializable
     * under "args" in its arguments Bundle.
     */
    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment: BaseFragment = SettingsFragment()
            fragment.setCoordinatorAct(activity)
            val b = Bundle()
            b.putSerializable("args", args)
            fragment.setArguments(b)
            return fragment
        }
    }
}
