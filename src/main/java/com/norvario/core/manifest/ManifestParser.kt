/*
 * Fetches the app's manifest from a remote endpoint, applies it to the hosting activity and keeps
 * it for later screens. Each network method builds a list of form parameters, posts it with an API
 * key header through the shared API coordinator, and handles the reply in an anonymous callback.
 * The callback decodes the body with getManifestFeed and passes the manifest to
 * setAndConfigureManifest, which stores it, sets colours, optionally caches it and runs
 * convertLanguage. A single shared instance holds appManifest and currentManifest, and setActivity
 * must be called first, because every method reads the activity field.
 */
package com.norvario.core.manifest

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.util.Log
import android.util.Pair
import com.bugsnag.android.BreadcrumbType
import com.bugsnag.android.Bugsnag
import com.norvario.core.R
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.NetworkCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.error.OCVLog
import com.norvario.core.models.MainManifestFeed
import com.norvario.core.models.ManifestAPIResponse
import com.norvario.core.models.getManifestFeed
import com.norvario.core.transactions.Delegate
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.AnalyticsManager
import com.norvario.core.utility.OptionsMenuManager
import com.norvario.core.utility.getColor
import com.squareup.moshi.JsonDataException
import cz.msebera.android.httpclient.StatusLine
import java.lang.reflect.Modifier
import java.util.Locale

class ManifestParser {
    /**
     * Set only by setActivity; reading it earlier throws, and parse's own activity parameter does
     * not fill it, so setAndConfigureManifest and convertLanguage still need it set.
     */
    private lateinit var mAct: CoordinatorActivity
    /**
     * Marked volatile because it is written from network callbacks and read elsewhere. It holds
     * the last manifest accepted by setAndConfigureManifest.
     */
    @Volatile
    var appManifest: MainManifestFeed? = null
    /**
     * Points at the manifest currently in use. It equals appManifest after
     * setAndConfigureManifest, but parseManifestMenuFeature replaces only this one.
     */
    @Volatile
    var currentManifest: MainManifestFeed? = null

    companion object {
        private var instance: ManifestParser? = null

        /**
         * Creates the instance lazily on the first call and returns the same object after that.
         */
        fun getInstance(): ManifestParser {
            if (instance == null)
                instance =
                    ManifestParser()
            return instance!!
        }
    }

    /**
     * Loads the main manifest at startup. On success onParse runs on the UI thread; on failure the
     * cached manifest is loaded and onParse still runs unless loading from the cache throws.
     */
    fun parse(mAct: CoordinatorActivity, onParse: Delegate) {
        Bugsnag.leaveBreadcrumb("ManifestParser parse()")

        var manifestURL = "https://app.api.appvendor.example/prod/manifest"
        val extraParams = ArrayList<Pair<String, String>>()
        extraParams.add(
            Pair(
                "appID",
                mAct.resources.getString(R.string.app_id)
            )
        )
        extraParams.add(
            Pair("platform", "android")
        )

        try {
            val pInfo: PackageInfo = mAct.packageManager.getPackageInfo(mAct.packageName, 0)
            // Dots become underscores, so a versionName of 2.3.1 is sent as 2_3_1.
            val versionNumber = pInfo.versionName.toString().replace(".", "_")
            extraParams.add(
                Pair(
                    "version", versionNumber
                )
            )
            extraParams.add(
                Pair(
                    "build",
                    pInfo.versionCode.toString()
                )
            )
        } catch (e: PackageManager.NameNotFoundException) {
            // If the package lookup fails, version and build are simply left out and the request
            // is still sent.
            e.printStackTrace()
        }

        APICoordinator.getInstance().POST(
            manifestURL,
            object :
                ReturnDelegate<Pair<StatusLine, String>> {
                override fun receive(value: Pair<StatusLine, String>?) {
                    Bugsnag.leaveBreadcrumb(
                        "ManifestParser parse() receive()",
                        mapOf("Status Code" to value?.first?.statusCode),
                        BreadcrumbType.REQUEST
                    )

                    // A null reply goes down the same error path as a failed request, which falls
                    // back to the cache.
                    value ?: run {
                        error("No Response")
                        return
                    }
                    var manifestAPIResponse: ManifestAPIResponse? = null
                    try {
                        manifestAPIResponse =
                            getManifestFeed((value.second as String))
                        // The manifest key is stored before the manifest itself is checked, so it
                        // is updated even when the manifest is later rejected.
                        mAct.setManifestKey(manifestAPIResponse.results.manifestKey)
                    } catch (e: JsonDataException) {
                        OCVLog.e(
                            "Moshi Parsing Exception",
                            e.message
                        )
                        // A body that does not match the expected JSON also falls back to the
                        // cached manifest.
                        error("Default error")
                        return
                    }

                    val hold = manifestAPIResponse!!.results.manifest

                    // If the fetched manifest equals the one already held, the error path runs
                    // instead: the cached copy is reloaded and onParse still executes.
                    if (appManifest != null && appManifest == hold) {
                        error("Default error")
                        return
                    }
                    // The timer starts after download and decoding, so the logged time covers
                    // configuration only.
                    val startTime =
                        System.currentTimeMillis()

                    // Passing true writes this fresh manifest to the cache that error() later
                    // reads.
                    setAndConfigureManifest(hold, true)

                    // This is still null only when the reply held no manifest and none was set
                    // earlier; a null reply manifest with an earlier one present keeps the old one
                    // and carries on.
                    if (appManifest == null) {

                        mAct.displayToast("Error loading the app. Please try again later. Error Code: Lookup")

                    } else {
                        appManifest!!.isMainManifest = true

                        // The network callback may not be on the UI thread, so onParse is posted
                        // there.
                        mAct.runOnUiThread {
                            onParse.execute()
                        }

                        OCVLog.d(
                            "AppCore - Information",
                            "Manifest layout built successfully in " + (System.currentTimeMillis() - startTime) + "ms."
                        )
                    }
                }

                override fun error(error: String) {
                    Bugsnag.leaveBreadcrumb("ManifestParser parse() error()")

                    // The whole fallback runs on the UI thread because it may show a dialog or
                    // toast.
                    mAct.runOnUiThread {
                    try {
                        loadManifestFromCache()

                        // The cached-content dialog appears only when there is no connection; if
                        // the request failed for another reason, cached content is shown with no
                        // notice.
                        if (!NetworkCoordinator.getInstance().checkInternet()) {
                            OCVDialog.createAlertDialog(
                                mAct,
                                "You are viewing cached content. Check your internet connection."
                            )
                        }
                        onParse.execute()
                    } catch (e: Exception) {
                        // Reached when loading or configuring the cached manifest throws; onParse
                        // is then not run.
                        mAct.displayToast("You are not connected to the internet. Please check your connection and try again.")
                        OCVLog.e(
                            "AppCore - Caching Error",
                            "No cached manifest"
                        )
                    }
                    }
                }
            },
            Pair(
                "x-api-key",
                mAct.resources.getString(R.string.aws_api_key)
            ),
            extraParams
        )
    }

    /**
     * Replaces the main manifest with the one stored under key, without writing it to the cache.
     * Any failure while decoding or configuring reports "No Manifest" to delegate.
     */
    fun parseManifestByKey(key: String?, delegate: ReturnDelegate<String>) {

        var manifestURL = "https://app.api.appvendor.example/prod/manifest"
        val extraParams = ArrayList<Pair<String, String>>()
        extraParams.add(
            Pair(
                "appID",
                mAct.resources.getString(R.string.app_id)
            )
        )
        extraParams.add(Pair("manifestKey", key))

        APICoordinator.getInstance().POST(
            manifestURL,
            object :
                ReturnDelegate<Pair<StatusLine, String>> {
                // delegate.receive is called on whatever thread delivers this callback, not posted
                // to the UI thread.
                override fun receive(value: Pair<StatusLine, String>?) {
                    value ?: run {
                        error("No Response")
                        return
                    }
                    try {
                        val data =
                            getManifestFeed((value.second as String))
                        val manifestData = data.results

                        val manifestFeed = manifestData.manifest
                        setAndConfigureManifest(manifestFeed, false)
                        // Unlike parse, the key is stored only after the manifest has been
                        // configured, so a failed configuration leaves the previous key.
                        mAct.setManifestKey(manifestData.manifestKey)
                        delegate.receive("Success")
                    } catch (e: Exception) {
                        error("No Manifest")
                        return
                    }
                }

                override fun error(error: String) {
                    OCVLog.e("AppCore - Caching Error", "No cached manifest")
                    delegate.error("No Manifest")
                }
            },
            Pair(
                "x-api-key",
                mAct.resources.getString(R.string.aws_api_key)
            ),
            extraParams
        )
    }

    /**
     * Loads the manifest for a menu feature into currentManifest only; appManifest, colours and
     * the cache are left alone. The delegate runs only on success.
     */
    fun parseManifestMenuFeature(key: String?, delegate: Delegate) {

        var manifestURL = "https://app.api.appvendor.example/prod/manifest"
        val extraParams = ArrayList<Pair<String, String>>()
        extraParams.add(
            Pair(
                "appID",
                mAct.resources.getString(R.string.app_id)
            )
        )
        extraParams.add(Pair("manifestKey", key))

        APICoordinator.getInstance().POST(
            manifestURL,
            object :
                ReturnDelegate<Pair<StatusLine, String>> {
                override fun receive(value: Pair<StatusLine, String>?) {
                    value ?: run {
                        error("No Response")
                        return
                    }
                    val data = try {
                        getManifestFeed((value.second as String))
                    } catch (e: Exception) {
                        error("No Manifest")
                        return
                    }
                    val manifestData = data.results

                    // appManifest is untouched here, so a later setAndConfigureManifest or
                    // loadManifestFromCache sets currentManifest back to the main manifest.
                    currentManifest = manifestData.manifest
                    mAct.setManifestKey(manifestData.manifestKey)

                    // Translation is applied in place to this manifest's features, using the
                    // activity's language code.
                    convertLanguage(manifestData.manifest)

                    delegate.execute()
                }

                // On failure delegate is never called; the user sees only the toast.
                override fun error(error: String) {
                    mAct.displayToast("You are not connected to the internet. Please check your connection and try again.")
                    OCVLog.e("AppCore - Caching Error", "No cached manifest")
                }
            },
            Pair(
                "x-api-key",
                mAct.resources.getString(R.string.aws_api_key)
            ),
            extraParams
        )
    }

    /**
     * Loads an all-in-one manifest for key, sends open analytics, and records first-time opens per
     * key. Any exception inside the success block is reported to delegate as an error.
     */
    fun parseAllInOneLogin(
        key: String?,
        shouldTriggerLoginAnalytic: Boolean,
        delegate: ReturnDelegate<String>
    ) {
        var allinoneURL = "https://app.api.appvendor.example/prod/allinone"
        val extraParams = ArrayList<Pair<String, String>>()
        extraParams.add(
            Pair(
                "appID",
                mAct.resources.getString(R.string.app_id)
            )
        )
        extraParams.add(Pair("key", key))
        extraParams.add(Pair("platform", "android"))
        // A fixed feature-set value is sent with the request and passed again to initialAppOpenAIO
        // below.
        extraParams.add(
            Pair(
                "featureSetVersion",
                "5.15.4"
            )
        )

        APICoordinator.getInstance().POST(
            allinoneURL,
            object :
                ReturnDelegate<Pair<StatusLine, String>> {
                override fun receive(value: Pair<StatusLine, String>?) {
                    value ?: run {
                        error("No Response")
                        return
                    }
                    try {
                        val data =
                            getManifestFeed((value.second as String))
                        // The manifest is configured without caching, so the cached main manifest
                        // stays intact.
                        val manifestData = data.results
                        val manifestFeed = manifestData.manifest
                        setAndConfigureManifest(manifestFeed, false)
                        mAct.setManifestKey(manifestData.manifestKey)
                        // AIO login analytic
                        AnalyticsManager.openFeature("menuOpen|$key")

                        if (shouldTriggerLoginAnalytic) {
                            AnalyticsManager.openFeature("menuLogin|$key")
                        }

                        // See if this AIO has been opened before
                        var hasFavorites: Any? = TransactionCoordinator.getInstance().load<Boolean>(
                            "AIOAnalytics",
                            key
                        )
                        // A stored Boolean is used as is, and a missing or non-Boolean value
                        // counts as false. For example, with nothing cached for a new key the
                        // initial-open analytic is sent and true is then stored, so the next visit
                        // skips it.
                        hasFavorites = if (hasFavorites is Boolean) {
                            hasFavorites
                        } else {
                            false
                        }

                        // Send Initial App Open analytic if this is the first time entering this AIO
                        if (hasFavorites != true) {
                            // Fetch favorite size
                            val favorites = TransactionCoordinator.getInstance()
                                .load<MutableList<*>>("AllInOnePublic", "CachedFavorites")
                            // A missing favourites list counts as zero.
                            val favoritesCount = favorites?.size ?: 0

                            AnalyticsManager.initialAppOpenAIO(
                                mAct,
                                "5.15.4",
                                key,
                                favoritesCount
                            )

                            // AIO End User was opened
                            TransactionCoordinator.getInstance()
                                .cache("AIOAnalytics", key, true)
                        }

                        delegate.receive("Success")
                        // This runs after delegate.receive, so code in the delegate still sees the
                        // previous aIOMenu value.
                        AnalyticsManager.aIOMenu = manifestData.query.key

                    } catch (e: Exception) {
                        error("No Manifest")
                        return
                    }
                }

                // Every failure, whether no reply, a decode error or an exception inside receive,
                // reaches the delegate as this one message.
                override fun error(error: String) {
                    delegate.error("Could not parse manifest")
                }
            },
            Pair(
                "x-api-key",
                mAct.resources.getString(R.string.aws_api_key)
            ),
            extraParams
        )
    }

    /**
     * Shared step for every manifest source. A null manifest changes nothing, and cache decides
     * whether it is stored under the manifest/main key that loadManifestFromCache reads.
     */
    fun setAndConfigureManifest(manifest: MainManifestFeed?, cache: Boolean) {
        manifest ?: return
        appManifest = manifest
        currentManifest = appManifest
        // Color.parseColor throws on an unparseable hex string; both manifest fields are already
        // replaced by then, but navigation colours, caching and translation are skipped.
        mAct.appColor = Color.parseColor(manifest.primaryHex)

        // The navigation text colour is applied to the activity and the options menu only when the
        // manifest supplies one; otherwise the earlier colours stay.
        if (!manifest.navBarTextColor.isNullOrEmpty()) {
            mAct.setNavBarTextColor(manifest.navBarTextColor)
            OptionsMenuManager.setNavBarTextColor(
                getColor(manifest.navBarTextColor)
            )
        }

        if (cache)
            TransactionCoordinator.getInstance().cache("manifest", "main", manifest)

        convertLanguage(manifest)
    }

    /**
     * Passes false so the cached copy is applied without being written back. If nothing is cached,
     * the null result leaves the current manifest unchanged.
     */
    fun loadManifestFromCache() {
        val cachedManifest = TransactionCoordinator.getInstance().load<MainManifestFeed>("manifest", "main")

        setAndConfigureManifest(cachedManifest, false)
    }

    /**
     * Sets the app locale from the activity's language code on every call, then overwrites feature
     * fields with that language's translation if the manifest offers it.
     */
    private fun convertLanguage(manifest: MainManifestFeed) {
        val locale: Locale
        val configuration = mAct.resources.configuration
        // The cast assumes the activity is a ManifestActivity; any other activity makes this
        // throw.
        val languageCode = (mAct as ManifestActivity).languageCode

        locale = Locale(languageCode)
        Locale.setDefault(locale)
        configuration.setLocale(locale)

        mAct.createConfigurationContext(configuration)

        mAct.resources.updateConfiguration(configuration, mAct.resources.displayMetrics)

        // English is treated as the base language, so no fields are overwritten; the locale above
        // has still been applied.
        if (languageCode == "en") return

        // Translate the manifest features
        if (manifest.languages?.contains(languageCode) == true) {
            try {
                val usersLanguage = (mAct as ManifestActivity).languageCode

                manifest.features.values.forEach { featureObject ->
                    val featureTranslation = featureObject.translation?.get(usersLanguage)
                    featureTranslation?.let {
                        // Each non-null field of the translation object is copied by reflection
                        // onto the feature object, matched by field name (static fields, such as
                        // the compiler's, are not the feature's own and stay). The field named
                        // "translation" is never copied, so the feature keeps its map of
                        // translations.
                        it::class.java.declaredFields.forEach {
                            // Needed so private fields can be read and written by reflection.
                            it.isAccessible = true
                            val value = it[featureTranslation]

                            if (value != null && it.name != "translation" && !Modifier.isStatic(it.modifiers)) {
                                // Empty strings are skipped so a blank translation never erases
                                // the original text; return@forEach moves on to the next field,
                                // not out of the loop.
                                if (value is String && value == "") return@forEach

                                it.set(featureObject, value)
                            }
                        }
                    }
                }

                // Translate feature titles
                val featureTitlesOverride = manifest.featureTitlesOverride
                // If there is no titles override, or it has no entry for this language, the titles
                // are left as they are.
                val featureTitleTranslation =
                    manifest.featureTitlesOverride?.translation?.get(languageCode)

                featureTitleTranslation?.let {
                    it::class.java.declaredFields.forEach {
                        it.isAccessible = true
                        val value = it[featureTitleTranslation]

                        if (value != null && it.name != "translation" && !Modifier.isStatic(it.modifiers)) {
                            if (value is String && value == "") return@forEach

                            // Values are written onto the override object itself, field by field,
                            // following the same rules as the feature loop above.
                            it.set(featureTitlesOverride, value)
                        }
                    }
                }
            } catch (e: Exception) {
                // Any reflection failure stops the remaining translation, but fields already
                // copied keep their new values.
                Log.e("Translation", e.message ?: "Error with translating features")
            }
        }
    }

    /**
     * Must be called before any other method, since they all read mAct.
     */
    fun setActivity(mAct: CoordinatorActivity) {
        this.mAct = mAct
    }
}
