/*
 * Shows a menu screen built from the app manifest. On create it copies the manifest's default
 * coordinates into the API coordinator and inflates the menu layout. When an "adFeed" argument is
 * present, that layout sits inside an ad root. On resume it either parses the manifest menu named
 * by a "manifestKey" argument first, or goes straight to evaluateBuildStatus. That method reads
 * cached flags to decide whether to build the layout and whether to open the weather screen once,
 * then offers the launch popup. Builder and parser are shared singletons, so their toolbar flag,
 * current manifest and popup flags outlive this fragment; onStop and onDestroy reset some of them.
 */
package com.norvario.core.manifest

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.dialog.DialogItem
import com.norvario.core.error.OCVLog
import com.norvario.core.features.weather.WeatherFragment
import com.norvario.core.manifest.builders.ManifestBuilder
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.FeatureObject
import com.norvario.core.transactions.Delegate
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair
import java.io.ObjectInputStream
import java.net.URLEncoder

open class ManifestFragment : OCVFragment() {

    /**
     * The parser's currentManifest and appManifest are read throughout this class, and the builder
     * holds the popup and toolbar flags shared with other screens.
     */
    protected val builder: ManifestBuilder = ManifestBuilder.getInstance()
    protected val parser: ManifestParser = ManifestParser.getInstance()
    private val transactionCoordinator = TransactionCoordinator.getInstance()

    /**
     * Makes the manifest menu for the given key parse only on the first resume; later resumes only
     * reapply the toolbar title.
     */
    private var menuLoaded = false

    override fun setLayoutID() {
        layoutID = R.layout.main_menu
    }

    /**
     * Read by onCreateView and evaluateBuildStatus; when true, evaluateBuildStatus always rebuilds
     * the layout.
     */
    init {
        usesToolbar = false
    }


    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment: BaseFragment = ManifestFragment()
            fragment.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.setArguments(bundle)
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        validate()
        builder.setActivity(mAct)
        parser.setActivity(mAct)
        val appManifest = parser.appManifest
        if (appManifest != null && !mAct.isNullOrEmpty(appManifest.defaultLat) && !mAct.isNullOrEmpty(appManifest.defaultLong)) {
            APICoordinator.getInstance().lat = appManifest.defaultLat!!.toDouble()
            APICoordinator.getInstance().lon = appManifest.defaultLong!!.toDouble()
        }
        if (usesToolbar)
            mAct.setToolbarWithRightIcon(header, null)
        // Lets code that uses the fragment coordinator place fragments inside this fragment.
        FragmentCoordinator.getInstance().childFragmentManager = childFragmentManager

        try {
            // Inflation happens only once; an existing view is returned unchanged.
            if (view == null) {
                // With an ad feed, ad_root is inflated, setupAds runs, and the menu layout is then
                // added into its frag_container.
                if (arguments.get("adFeed") != null) {
                    view = inflater.inflate(R.layout.ad_root, null)
                    ManifestActionRunner.getInstance()
                    setupAds()
                    (findViewById(R.id.frag_container) as FrameLayout).addView(inflater.inflate(layoutID, null))
                } else {
                    view = inflater.inflate(layoutID, null)
                }
                this.savedInstanceState = savedInstanceState
                onViewInflated()
                OCVLog.i("CXM - Information", "[" + javaClass.simpleName + " opened]")
            }

        } catch (e: Exception) {
            Log.e("CXM - Critical Error", e.message!!)
            e.printStackTrace()
            // On any failure during inflation a blank View is returned so the host still receives
            // a view.
            view = View(mAct)
        }
        return view
    }

    open override fun onResume() {
        Log.d("CXM - Information", javaClass.simpleName + "onResume")
        if (arguments.get("manifestKey") != null) {
            if (!menuLoaded) {
                menuLoaded = true
                builder.setManifestMenuToolbar(true)
                // Parsing reports back through a callback; the title is set and the build
                // evaluated on the UI thread once the menu's manifest is current.
                parser.parseManifestMenuFeature(arguments.get("manifestKey") as String) {
                    mAct.runOnUiThread {
                        mAct.setToolbarWithRightIcon(parser.currentManifest!!.title, null)
                        evaluateBuildStatus()
                        super.onResume()
                    }
                }
            } else {
                // Menu already parsed on an earlier resume, so only the title is reapplied.
                mAct.setToolbarWithRightIcon(parser.currentManifest!!.title, null)
            }
        } else {
            builder.setManifestMenuToolbar(false)
            evaluateBuildStatus()
        }
        super.onResume()
    }

    // Reads a Boolean stored in the app's cache file for the given group and key; null if missing or unreadable
    private fun readCachedBoolean(group: String, key: String): Boolean? {
        // Group and key are URL-encoded and joined with underscores after the package name, e.g.
        // group "Login" and key "ForceLoadManifest" give packageName_Login_ForceLoadManifest.
        val fileName = transactionCoordinator.activity.packageName + "_" + URLEncoder.encode(group, "UTF-8") +
                "_" + URLEncoder.encode(key, "UTF-8")
        return try {
            transactionCoordinator.activity.openFileInput(fileName).use { fileStream ->
                ObjectInputStream(fileStream).use { objectStream ->
                    val value = objectStream.readObject()
                    // A stored non-Boolean object, or a stored null, throws here and the catch
                    // turns it into null.
                    if (value !is Boolean) {
                        throw ClassCastException("Expected " + Boolean::class + ", found " + value!!::class)
                    }
                    value
                }
            }
        } catch (e: Exception) {
            // A missing file, a decode failure or a wrong type is logged at debug level and
            // reported as null.
            OCVLog.d(
                "CXM - Caching Error",
                "Couldn't read cache for " + URLEncoder.encode(group) + "_" + URLEncoder.encode(key)
            )
            null
        }
    }

    /**
     * Runs three steps in order: the build check, a one-time weather redirect, then the launch
     * popup.
     */
    private fun evaluateBuildStatus() {
        // Check If need to force build
        var forceLoadManifest = readCachedBoolean("Login", "ForceLoadManifest")
        // A missing or unreadable flag means no forced rebuild.
        if (forceLoadManifest == null) {
            forceLoadManifest = false
        }

        // Load Manifest
        if (!usesToolbar && parser.currentManifest != null) {
            // Without a toolbar, an already built manifest is rebuilt only when the cached force
            // flag is true; with a toolbar or with no current manifest, the else branch always
            // builds.
            if (!(parser.currentManifest)!!.built || forceLoadManifest) {
                activateManifestBuilder()
            }
        } else {
            activateManifestBuilder()
        }

        // Check if redirect to weather
        val initialRedirect = readCachedBoolean("Weather", "InitialRedirect")
        // The flag is set back to false before navigating, so the weather screen opens once per
        // time the flag is set.
        if (initialRedirect == true) {
            transactionCoordinator.cache("Weather", "InitialRedirect", false)
            mAct.runOnUiThread {
                // The host activity is cast to ManifestActivity; title and analytics ID fall back
                // to "Weather" and "weather" when the manifest has no override.
                val title = (mAct as ManifestActivity).manifest?.featureTitlesOverride?.weather ?: "Weather"
                val analyticsID = (mAct as ManifestActivity).manifest?.analyticsOverride?.weather ?: "weather"
                val args = OCVArgs(
                    SerialPair("title", title),
                    SerialPair("lat", parser.currentManifest?.defaultLat),
                    SerialPair("lon", parser.currentManifest?.defaultLong),
                    SerialPair("city", parser.currentManifest?.defaultCity),
                    SerialPair("analyticsID", analyticsID)
                )
                val fragment: BaseFragment = WeatherFragment.newInstance(args, mAct)
                FragmentCoordinator.getInstance().newFragment(fragment)
            }
        }

        // Launch Popup
        launchPopup()
    }

    open fun activateManifestBuilder() {
        // Clears the force flag so later evaluations skip a built manifest until the flag is
        // cached as true again.
        transactionCoordinator.cache("Login", "ForceLoadManifest", false)
        builder.build(
            mAct,
            findViewById(R.id.manifest_root) as ConstraintLayout?,
            { afterBuild() },
            usesToolbar
        )
        // Marked built right after build is called; afterBuild runs separately through the
        // callback.
        parser.currentManifest!!.built = true
    }

    /**
     * Passed to the builder as its completion callback; it ends the activity's loading state.
     */
    open fun afterBuild() {
        mAct.onLayoutCompleted()
        mAct.unblockLoadingChanges()
        mAct.stopLoading()
    }

    override fun onClick(v: View) {

    }

    override fun onViewInflated() {

    }

    override fun onStop() {
        super.onStop()
        // The toolbar flag lives on the shared builder, so it is reset when this screen stops.
        builder.setManifestMenuToolbar(false)
    }

    override fun onDestroy() {
        // Restores the app manifest as current so a menu opened by manifest key does not stay
        // current after this fragment is destroyed.
        parser.currentManifest = parser.appManifest
        super.onDestroy()
    }

    private fun launchPopup() {
        // Returns when there is no popup list or it is empty; only the first popup is used.
        val launchPopups = parser.appManifest!!.launchPopups?.takeIf { it.isNotEmpty() } ?: return
        var shown = readCachedBoolean("manifest", "launchPopupShown")
        if (shown == null) {
            // Seeds the cache with false on first run so the forced-popup check below finds a
            // stored value.
            transactionCoordinator.cache("manifest", "launchPopupShown", false)
        }
        // Destructured by position, so the order of the popup model's components decides which
        // values land in these names.
        val (features, description, force, _, _, popupType, _, acceptText, _, _, _, title) = launchPopups[0]
        if (popupType == "onboarding") return
        // Skipped while a popup dialog is already open. A non-forced popup is skipped once the
        // builder's shown flag is set; a forced popup is skipped only when the cached flag is
        // true. For example, after accept sets both flags, a later non-forced popup returns at the
        // builder check and a forced one at the cache check.
        if (!builder.isLaunchPopupCurrent) {
            if (!force && builder.isLaunchPopupShown) {
                return
            }
            if (force) {
                shown = readCachedBoolean("manifest", "launchPopupShown")
                if (shown as Boolean) return
            }
            // Set before the dialog is built so a second evaluation cannot open another dialog.
            builder.setLaunchPopupCurrent(true)
            val dialog = Dialog(mAct)
            dialog.setContentView(
                LayoutInflater.from(mAct).inflate(R.layout.dialog_launch, null, false)
            )
            dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)

            if (title.isNotEmpty()) {
                val titleView = dialog.findViewById<TextView>(R.id.launch_popup_title)
                titleView.text = title
                titleView.visibility = View.VISIBLE
            }
            val descriptionView = dialog.findViewById<TextView>(R.id.launch_popup_description)
            if (description.isNotEmpty()) {
                descriptionView.text = description
            } else {
                descriptionView.visibility = View.GONE
            }
            val acceptTextView =
                dialog.findViewById<TextView>(R.id.launch_popup_accept)
            if (acceptText.isNotEmpty()) {
                acceptTextView.text = acceptText
            } else {
                acceptTextView.visibility = View.GONE
            }

            // Divider Line
            val char: View
            // Divider placed above the first option.
            char = View(mAct)
            char.setBackgroundColor(Color.GRAY)
            char.setLayoutParams(
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    mAct.getDP(1)
                )
            )
            val container = dialog.findViewById<LinearLayout>(R.id.launch_popup_container)
            container.addView(char)
            val items = ArrayList<DialogItem>()
            if (features != null) {
                for (featureKey in features) {
                    // Each key listed in the popup must exist in the manifest's features map.
                    val feature: FeatureObject =
                        parser.appManifest!!.features[featureKey]!!
                    val text = feature.title
                    // Running the feature also dismisses the dialog and clears the current-popup
                    // flag.
                    val delegate: Delegate = Delegate {
                        ManifestActionRunner.getInstance()
                            .runFeature(parser.appManifest, feature)
                        dialog.dismiss()
                        builder.setLaunchPopupCurrent(false)
                    }
                    items.add(DialogItem(text, delegate))
                }
            }
            for (item in items) {
                val itemView: TextView
                // Each option is a Button with the OCVOption style and is followed by a one-dp
                // gray divider.
                itemView = Button(mAct, null, R.style.OCVOption)
                itemView.setText(item.text)
                itemView.foreground = mAct.resources.getDrawable(R.drawable.ripple_bg_rounded)
                itemView.textSize = 20f
                itemView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER)
                itemView.setPadding(mAct.getDP(10), mAct.getDP(10), mAct.getDP(10), mAct.getDP(10))
                itemView.setOnClickListener(View.OnClickListener { v: View? ->
                    item.delegate.execute()
                    dialog.dismiss()
                    builder.setLaunchPopupCurrent(false)
                })
                container.addView(itemView)

                // Divider Line
                val line: View
                line = View(mAct)
                line.setBackgroundColor(Color.GRAY)
                line.setLayoutParams(
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        mAct.getDP(1)
                    )
                )
                container
                    .addView(line)
            }
            // Only the accept button records the popup as shown, both in the cache and on the
            // builder; choosing a feature or dismissing does not.
            dialog.findViewById<View>(R.id.launch_popup_accept).setOnClickListener {
                transactionCoordinator.cache("manifest", "launchPopupShown", true)
                builder.setLaunchPopupShown(true)
                dialog.dismiss()
                builder.setLaunchPopupCurrent(false)
            }
            // Any dismissal, including back or an outside tap, clears the current flag so a later
            // evaluation can show the popup again.
            dialog.setOnDismissListener { builder.setLaunchPopupCurrent(false) }
            dialog.show()
        }
    }

}
