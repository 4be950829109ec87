/*
 * Hosts the whole app shell: it prepares crash reporting, analytics, Amplify, a keystore key and
 * the media pickers, then builds the UI from the manifest that ManifestParser loads. build asks
 * for permissions on the first launch, wires the builder and parser to this activity and calls
 * parseManifest. The parse callback applies the theme and picks a login path by authType. Every
 * path ends in openManifest, either directly or through openManifestAfterPin, which shows a
 * blocking popup or the main fragment. The built and parsed flags let onNewIntent run a push
 * action now, hold it until parsing ends, or start the build itself. Cached values come from
 * readCache and are written through transactionCoordinator.cache under matching group and key
 * pairs.
 */
package com.norvario.core.manifest

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.Pair
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.amplifyframework.core.Amplify
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Configuration
import com.bugsnag.android.performance.BugsnagPerformance
import com.bugsnag.android.performance.PerformanceConfiguration
import com.norvario.core.R
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.PermissionCoordinator
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.error.OCVLog
import com.norvario.core.features.all_in_one.AllInOneDepartment
import com.norvario.core.features.all_in_one.AllInOneFragment
import com.norvario.core.features.all_in_one.AllInOnePublicPushConfig
import com.norvario.core.features.app_pin_protection.PinProtectedAppFragment
import com.norvario.core.features.onboarding_popup.LaunchPopupOnboardingFragment
import com.norvario.core.features.onboarding_popup.OnboardingFragment
import com.norvario.core.features.push_3.Push3Handler
import com.norvario.core.features.push_3.PushHistoryFragment
import com.norvario.core.features.weather.AppearanceUnits
import com.norvario.core.manifest.builders.ManifestBuilder
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.FeatureObject
import com.norvario.core.models.LoginObject
import com.norvario.core.models.MainManifestFeed
import com.norvario.core.models.MessageModel
import com.norvario.core.models.PopupObject
import com.norvario.core.transactions.Delegate
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.transactions.ValueDelegate
import com.norvario.core.utility.AnalyticsManager
import com.norvario.core.utility.KeystoreManager
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair
import java.io.ObjectInputStream
import java.net.URLEncoder
import java.util.ArrayList
import java.util.Locale

/**
 * The fragments it opens get this instance through newInstance, and they call back into its public
 * methods for login, rebuilds, favorites and push registration.
 */
class ManifestActivity : CoordinatorActivity() {

    /**
     * Set to true by each login path that succeeds, and set back to false only by signOut.
     */
    var isUserLoggedIn = false
    /**
     * Filled from ManifestBuilder.getInstance() in build. setSingleFeatureToolbar uses it with !!,
     * so it needs build to have run first.
     */
    var builder: ManifestBuilder? = null
    /**
     * Shared parser whose appManifest backs the manifest property. Most code here reads
     * appManifest with !!, so it assumes a parse has already finished.
     */
    var parser = ManifestParser.getInstance()
    /**
     * Lives on this instance only, so a new activity instance tries configuration again. onCreate
     * catches the exception that a repeated Amplify setup throws.
     */
    var amplifyConfigured = false

    /**
     * Registered in onCreate. Stays null until then.
     */
    var pickMedia: ActivityResultLauncher<PickVisualMediaRequest>? = null
    /**
     * Registered in onCreate. Its result callback reads cameraUri.
     */
    var cameraMedia: ActivityResultLauncher<Uri>? = null
    /**
     * Callers swap this in before they launch cameraMedia. The default does nothing, so a photo
     * taken with no delegate set is dropped. It runs only when TakePicture reports success.
     */
    var cameraDelegate: ValueDelegate<Uri> = object : ValueDelegate<Uri> {
        override fun execute(value: Uri?) {
            // Does nothing by default
        }
    }
    /**
     * Receives the Uri that PickVisualMedia returns. The Uri is null when the user leaves the
     * picker without choosing anything.
     */
    var imageDelegate: ValueDelegate<Uri> = object : ValueDelegate<Uri> {
        override fun execute(value: Uri?) {
            // Does nothing by default
        }
    }

    /**
     * Captured from the manifest in the parseManifest callback. The allInOnePrivate path reads its
     * enableBiometrics flag to decide whether a biometric prompt may be shown.
     */
    var originalLoginObject: LoginObject? = null
    /**
     * handleLoginTypes sets this when authType is "dropdown". signOut then clears the cached
     * dropdown key.
     */
    var isDropdown = false
    /**
     * When true, signOut clears the cached private key before it looks at any other flag. It also
     * makes openManifestAfterPin turn on pushConfigRegister.
     */
    var isAllInOnePrivate = false
    /**
     * Set for the allInOnePublic auth type. openToFeature then asks for fragments without
     * requiring HTML.
     */
    var isAllInOnePublic = false
    /**
     * Set after an all in one public login, or made up from a department id in
     * handleAllInOnePrivate when public caching is asked for.
     */
    var currentDepartment: AllInOneDepartment? = null
    /**
     * A push action that onNewIntent stores when build has run but parsing has not finished. The
     * parse callback runs it once and then clears it.
     */
    private var openPushAfterParse: Delegate? = null

    /**
     * Set to true at the start of build and again when openManifest finishes. The rebuild methods
     * set it back to false. onCreate and onNewIntent build only when it is false.
     */
    private var built = false
    /**
     * Becomes true only at the end of the parse callback. Nothing here resets it, so
     * rebuildNewManifest leaves it true.
     */
    private var parsed = false

    /**
     * Passed to ocvSetup in openManifest. openManifestAfterPin turns it on for both all in one
     * login types.
     */
    private var pushConfigRegister = false

    /**
     * Every back press resets this to false.
     */
    var widgetDoNotHideToolbar = false

    /**
     * When true, openManifest skips the launch popup branch. proceedFromLaunchPopup sets it so the
     * popup is not shown again right after it is dismissed.
     */
    var overrideLaunchPopup = false

    /**
     * Reset to false after a successful biometric login.
     */
    var pinProtectedFragmentCurrentlyOpening = false

    /**
     * Holds the settings widget that setSingleFeatureToolbar adds to the toolbar.
     */
    var openToFeatureSettingsIcon: View? = null

    /**
     * When true, back presses skip the default handling and go to each extraLifecycleDelegates
     * entry instead.
     */
    var silenceBack : Boolean = false

    /**
     * Must be assigned before cameraMedia is launched. The success callback reads it, and reading
     * it unassigned throws UninitializedPropertyAccessException.
     */
    lateinit var cameraUri: Uri

    /**
     * Filled by addFavoritesListener and removeFavoritesListener. triggerFavoritesListeners runs
     * every entry in the order they were added.
     */
    private val favoritesListeners = mutableListOf<Delegate>()

    /**
     * Reads the value cached under the given group and key, or null if it can't be read.
     */
    private inline fun <reified T> readCache(group: String, key: String): T? {
        // The reified type parameter lets the read object be checked against T at runtime.
        val coordinator = transactionCoordinator
        // The file name is the package name plus the URL-encoded group and key, joined by
        // underscores. For example, "Weather" and "Appearance" become
        // "<package>_Weather_Appearance", and a space in a key would become "+".
        val fileName = coordinator.activity.packageName + "_" + URLEncoder.encode(group, "UTF-8") + "_" + URLEncoder.encode(key, "UTF-8")
        // Any failure returns null instead of throwing: a missing file, a deserialization error,
        // or a type mismatch. For this reason callers treat null as "not cached".
        return try {
            coordinator.activity.openFileInput(fileName).use { stream ->
                ObjectInputStream(stream).use {
                    // Reads a single Java-serialized object from the file.
                    val value = it.readObject()
                    // Because of type erasure, a T such as List<FeatureObject> is checked only
                    // against List, so the element types are not verified here.
                    if (value !is T)
                        throw ClassCastException("Expected " + T::class + ", found " + value::class)
                    value
                }
            }
        } catch (e: Exception) {
            // Logs the group and key, not the full file name.
            OCVLog.d("OCV - Caching Error", "Couldn't read cache for " + URLEncoder.encode(group) + "_" + URLEncoder.encode(key))
            null
        }
    }

    /**
     * The order matters. The night mode is applied first, then reporting and analytics start, the
     * result launchers are registered, and the build comes last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Returns null on the first run or when the value can't be read. In that case the default
        // night mode stays as it is.
        val currentSet : AppearanceUnits? = readCache<AppearanceUnits>("Weather", "Appearance")

        when (currentSet) {
            AppearanceUnits.LIGHT -> { AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO) }
            AppearanceUnits.DARK -> { AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES) }
            AppearanceUnits.AUTO -> { AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO) }
            AppearanceUnits.SYSTEM -> { AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) }
            else -> { }
        }

        // Tags reports with the app_id string as the user id. It adds the package's version name
        // and code as metadata, and ignores any failure to read package info.
        val bugsnagConfig = Configuration.load(this).apply {
            appVersion = "5.15.4"
            setUser(getString(R.string.app_id), null, null)
            versionCode = 1
            try {
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                addMetadata("Manifest", "AppVersion", packageInfo.versionName)
                addMetadata("Manifest", "AppCode", packageInfo.versionCode)
            } catch (e: Exception) {}

        }
        // Started before the breadcrumb is left, so the breadcrumb is recorded.
        Bugsnag.start(this, bugsnagConfig)
        Bugsnag.leaveBreadcrumb("ManifestActivity onCreate()")
        // Performance monitoring uses the same release stage as the crash configuration.
        val config = PerformanceConfiguration.load(this).apply {
            releaseStage = bugsnagConfig.releaseStage
            appVersion = packageManager.getPackageInfo(packageName, 0).versionName
        }
        BugsnagPerformance.start(config)

        // Setup can throw if Amplify was already configured in this process. The catch logs that
        // case and lets startup continue.
        try {
            AmplifySetup().apply {
                if (!amplifyConfigured) {
                    configurePlugins(applicationContext, application)
                    amplifyConfigured = true
                }
            }
        } catch (e: Exception) {
            Log.e("AmplifySetup", "Amplify setup failed, most likely already completed this app instance")
        }

        // A key is generated only when none exists, so a key made on an earlier launch is kept.
        if(KeystoreManager.key == null)
            KeystoreManager.generateKey()

        // Sends an app open event on every launch.
        AnalyticsManager.openApp(this, "5.15.4")

        // When the FirstOpen flag is missing or unreadable, the value is null, which counts as a
        // first open.
        val firstOpen : Boolean? = readCache<Boolean>("Analytics", "FirstOpen")

        // The initial open event is sent once. After that, the cached true flag skips it on later
        // launches.
        if(firstOpen != true) {
            AnalyticsManager.initialAppOpen(this, "5.15.4")
            transactionCoordinator.cache("Analytics", "FirstOpen", true)
        }

        // The TakePicture contract's result is a Boolean that says whether the photo was saved to
        // the Uri given at launch.
        val takeMedia = ActivityResultContracts.TakePicture()

        // Result launchers have to be registered before the activity reaches STARTED, which is why
        // this happens in onCreate.
        pickMedia = super.registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { imageDelegate.execute(it) }

        // A failed or cancelled capture calls no delegate.
        cameraMedia = super.registerForActivityResult(takeMedia) { success: Boolean ->
            if (success)
                cameraDelegate.execute(cameraUri)
        }

        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancelAll()

        // onNewIntent may already have started the build, so it is not started a second time.
        if(!built)
            build(null)
    }

    /**
     * The steps run in order: mark as built, show loading, ask for permissions once, request
     * location, wire the builder and parser, then parse. delegate runs after the parse completes.
     */
    private fun build(delegate: Delegate?) {
        Bugsnag.leaveBreadcrumb("ManifestActivity build()")
        // Set first, so that an onNewIntent arriving during this build stores its push instead of
        // building again.
        built = true

        startLoading()

        // The toolbar stays hidden during the build.
        findViewById<View>(R.id.toolbar_root).visibility = View.GONE

        // This flag records that the permission request was made, not that it was granted. Because
        // of that, the prompts appear only on the first build.
        val locationAndNotification : Boolean? = readCache<Boolean>("permissions", "locationAndNotification")

        // need to ask user for location + notification permissions on the first launch of the app.
        if(locationAndNotification != true) {
            // Check if the device is running Android TIRAMISU or higher
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !isTestRun()) {
                // If so, ask for POST_NOTIFICATIONS permission and location permission
                PermissionCoordinator.getInstance().requestPermissions(
                    PermissionCoordinator.getRequestCode(Manifest.permission.ACCESS_FINE_LOCATION),
                    PermissionCoordinator.getRequestCode(Manifest.permission.ACCESS_COARSE_LOCATION),
                    PermissionCoordinator.getRequestCode(Manifest.permission.POST_NOTIFICATIONS)
                )
            } else {
                // If not, just ask for location permission
                PermissionCoordinator.getInstance().requestPermissions(
                    PermissionCoordinator.getRequestCode(Manifest.permission.ACCESS_FINE_LOCATION),
                    PermissionCoordinator.getRequestCode(Manifest.permission.ACCESS_COARSE_LOCATION)
                )
            }

            // Cached as true whatever the user answers.
            transactionCoordinator.cache("permissions", "locationAndNotification", true)
        }
        // Asks for the location on every build.
        locationCoordinator.getLocation()

        // Uses the shared instance the first time, and keeps any builder that was already set.
        if (builder == null)
            builder = ManifestBuilder.getInstance()

        // The builder and the parser both get this activity, and the builder is given the same
        // parser.
        builder!!.setActivity(this)
        parser.setActivity(this)
        builder!!.setParser(parser)

        // Parsing starts only after the builder and parser are wired.
        parseManifest(delegate)
    }

    /**
     * In the callback, the primary color and theme are set first, then the status bar color, the
     * login object and the login choice. The caller's delegate runs next, then any stored push,
     * and parsed is marked last.
     */
    private fun parseManifest(delegate: Delegate?) {
        parser.parse(this) {
            // primaryHex has to be a string that Color.parseColor accepts, such as "#1A2B3C", or
            // parsing throws IllegalArgumentException.
            appColor = Color.parseColor(parser.appManifest!!.primaryHex)
            setTheme()

            // If the user wants to set a different statusbar color, we have to set it after setting the theme
            if(!isNullOrEmpty(parser.appManifest!!.iOSStatusBarBackgroundHex))
                setStatusBarColor(Color.parseColor(parser.appManifest!!.iOSStatusBarBackgroundHex))

            // Kept so the allInOnePrivate path can read enableBiometrics from the manifest's login
            // settings.
            originalLoginObject = parser.appManifest!!.login

            // Runs before the delegate, so a push action runs after the login path has been
            // picked.
            handleLoginTypes()

            // The delegate from build, which is the push action when onNewIntent started the
            // build.
            delegate?.execute()
            // Runs a push that arrived while parsing. It is cleared right away so it runs only
            // once.
            openPushAfterParse?.execute()
            openPushAfterParse = null
            // From this point on, onNewIntent runs push actions immediately.
            parsed = true
        }
    }

    /**
     * Chooses a login flow from the manifest's login authType. With no login object, or with an
     * unknown type, it goes straight to openManifest. The other types first try cached credentials
     * and fall back to the login or all in one fragment.
     */
    private fun handleLoginTypes() {
        if (parser.appManifest!!.login == null)
            openManifest()
        else when (parser.appManifest!!.login!!.authType) {
            "dropdown" -> {
                // Marks the dropdown type so signOut clears the dropdown key.
                isDropdown = true
                // The key that an earlier dropdown login cached. The catch opens the login
                // fragment and leaves the method.
                val cachedText : String? = try { readCache<String>("login", "dropdownKey") }
                catch(e: Exception) { Log.i("OCV - Caching Error", "Could not retrieve previous login");  openLoginFragment(); return }

                // A null or empty key means no earlier dropdown choice, so the user is asked to
                // log in.
                if(cachedText == null || cachedText == "") {
                    openLoginFragment()
                }
                else {
                    val tempActivity = this
                    // Loads the manifest for the cached key. On success the new manifest's colors
                    // are applied before the content opens.
                    parser.parseManifestByKey(cachedText, object : ReturnDelegate<String> {
                        override fun receive(value: String) {
                            runOnUiThread {
                                // Reads primaryHex from the manifest that was just loaded, not
                                // from the first one.
                                appColor = Color.parseColor(parser.appManifest!!.primaryHex)
                                setTheme()

                                // If the user wants to set a different statusbar color, we have to set it after setting the theme
                                if(!isNullOrEmpty(parser.appManifest!!.iOSStatusBarBackgroundHex))
                                    setStatusBarColor(Color.parseColor(parser.appManifest!!.iOSStatusBarBackgroundHex))

                                // Clears the fragment stack and opens the content as a logged-in
                                // user.
                                openManifestAfterPin.execute()
                            }
                        }

                        override fun error(error: String) {
                            runOnUiThread {
                                // The cast turns a null cache read into an exception. Because of
                                // this, having no cached manifest also ends in the alert and the
                                // login fragment.
                                val cachedManifest = try {
                                    readCache<MainManifestFeed>("login", "dropdownManifest") as MainManifestFeed
                                }
                                catch (e2: Exception) {
                                    OCVLog.e("OCV - Caching Error", "No cached manifest  - error: $e2")
                                    OCVDialog.createAlertDialog(tempActivity, "Unable to load content. Please check your internet connection.")
                                    openLoginFragment()
                                    return@runOnUiThread
                                }

                                // Uses the cached manifest in place of the one that failed to
                                // load.
                                parser.setAndConfigureManifest(cachedManifest, false)

                                // The cached content notice appears only when there is no
                                // connection. Other errors open the cached content without an
                                // alert.
                                if (!networkCoordinator.checkInternet())
                                    OCVDialog.createAlertDialog(
                                        tempActivity,
                                        "You are viewing cached content. Check your internet connection."
                                    )

                                // Opens the cached content just as a successful load would.
                                openManifestAfterPin.execute()
                            }
                        }
                    })
                }

            }
            "pinID" -> {
                // The PIN cached by an earlier login. A null or empty value sends the user to the
                // login fragment.
                val cachedPin : String? = try { readCache<String>("login", "pin") }
                catch(e: Exception) { Log.i("OCV - Caching Error", "Could not retrieve previous login");  openLoginFragment(); return }

                if(cachedPin == null || cachedPin == "")
                    openLoginFragment()
                else {
                    try {
                        // The second argument is the cached PIN, a slash and the manifest's pinID.
                        // For example, PIN "1234" with pinID "77" gives "1234/77".
                        apiCoordinator.POST("https://api.vendor.example/apps/pin/check/", cachedPin+"/"+parser.appManifest!!.login!!.pinID, object : ReturnDelegate<String> {
                            override fun receive(value: String) {
                                runOnUiThread {
                                    // Success is judged only by whether the response contains the
                                    // text "PIN verified". Any other reply means the credentials
                                    // changed.
                                    if (value.contains("PIN verified")) {
                                        displayToast("PIN Verified.")
                                        // Sets the build flag and logged-in state before the
                                        // content opens.
                                        built = true
                                        isUserLoggedIn = true
                                        openManifest()
                                    } else {
                                        displayToast("Your credentials have changed. Please log in again.")
                                        openLoginFragment()
                                    }
                                }
                            }

                            // A failed request also sends the user back to the login fragment.
                            override fun error(error: String) {
                                runOnUiThread {
                                    displayToast("Could not verify previous credentials. Please log in again.")
                                    openLoginFragment()
                                }
                            }
                        })
                    }
                    catch (e: Exception) { Log.i("OCV - Caching Error", "Could not retrieve previous login");  openLoginFragment() }
                }
            }
            "cognito" -> setupAuthentication()
            "allInOnePublic" -> {
                // Marks the public type so that openToFeature drops the HTML requirement and
                // openManifestAfterPin turns on push config registration.
                isAllInOnePublic = true
                // If all in one, grab manifest key from cache
                // Open manifest directly if possible
                val cachedText : String? = try { readCache<String>("manifest", "allInOnePublicKey") }
                catch(e: Exception) { Log.i("OCV - Caching Error", "Could not retrieve previous login");  openAllInOneFragment(); return }

                // With no cached department key, the department picker opens. Otherwise the cached
                // key is used to log in again without a login analytic.
                if(cachedText == null || cachedText == "")
                    openAllInOneFragment()
                else
                    allInOnePublicLogin(cachedText, null, false)
            }
            "allInOnePrivate" -> {
                // Marks the private type so signOut clears the private key.
                isAllInOnePrivate = true

                val cachedText : String? = try { readCache<String>("login", "allInOnePrivateKey") }
                catch(e: Exception) { Log.i("OCV - Caching Error", "Could not retrieve previous login");  openLoginFragment(); return }

                // So biometric: should ONLY be showing up in One Login scenario (aka logged in users, not Dropdown users)
                if(cachedText == null || cachedText == "")
                    openLoginFragment()
                else {
                    // A missing or unreadable preference counts as false.
                    val useBiometric = readCache<Boolean>("login", "allInOnePrivateUseBiometric") ?: false

                    // The biometric prompt is possible only when both the user's cached choice and
                    // the manifest's enableBiometrics are true.
                    allInOnePrivateLogin(cachedText, null, false, null, false, useBiometric &&
                            originalLoginObject?.enableBiometrics == true)
                }
            }
            else -> openManifest()
        }
    }

    /**
     * Clears the stored credential for the current login type. The private and dropdown flags are
     * checked before the manifest's authType. For allInOnePublic, unknown types or no login
     * object, only isUserLoggedIn changes.
     */
    fun signOut() {
        isUserLoggedIn = false
        if(isAllInOnePrivate)
            // Caching null under a key overwrites the stored credential, so the next launch finds
            // no key and shows the login fragment.
            transactionCoordinator.cache("login", "allInOnePrivateKey", null)
        else if(isDropdown)
            transactionCoordinator.cache("login", "dropdownKey", null)
        else if(parser.appManifest!!.login == null)
            return
        else when (parser.appManifest!!.login!!.authType) {
            "cognito" -> {
                // Amplify signs out asynchronously. The result is only logged.
                Amplify.Auth.signOut(
                    { Log.i("Amplify.Auth", "Signed out Successfully") },
                    { error -> Log.e("Amplify.Auth", error.toString()) }
                )
            }
            "pinID" -> {
                // Clears the cached PIN, so the pinID path on the next launch finds no PIN.
                transactionCoordinator.cache("login", "pin", null)
            }
            else -> return
        }
    }

    /**
     * Needs the manifest to have a login object, because pinID is read with !!. When login
     * succeeds, the fragment calls openManifestAfterPin.
     */
    private fun openLoginFragment() {
        fragmentCoordinator.newFragment(PinProtectedAppFragment.newInstance(
            OCVArgs(
                SerialPair("toolbar", false),
                SerialPair("manifest", parser.appManifest),
                SerialPair("pinID", parser.appManifest!!.login!!.pinID)
            ),
            this,
            openManifestAfterPin
        ))
    }

    /**
     * The shared completion step for every login path. It runs on the UI thread because callers
     * may run on network callback threads.
     */
    private val openManifestAfterPin: Delegate = Delegate {
        runOnUiThread {
            // Only the all in one login types turn on push config registration for ocvSetup.
            if(isAllInOnePrivate || isAllInOnePublic)
                pushConfigRegister = true
            isUserLoggedIn = true
            // Pops every fragment, login screens included, so the content opens on an empty stack.
            while(fragmentCoordinator.fragStack.size != 0)
                fragmentCoordinator.popBackStackNoClose()
            // Caches a flag that tells later code to load the manifest.
            transactionCoordinator.cache("Login", "ForceLoadManifest", true)
            openManifest()
        }
    }

    /**
     * Opens the department picker with the toolbar shown.
     */
    fun openAllInOneFragment() {
        fragmentCoordinator.newFragment(AllInOneFragment.newInstance(OCVArgs(SerialPair("title", "\u200E"), SerialPair("toolbar", true)), this))
    }

    /**
     * Asks Amplify for the current session. The result arrives on a callback thread, so the UI
     * work is moved to the UI thread. A signed-in session opens the content, and any other session
     * shows the login fragment.
     */
    private fun setupAuthentication() {
        try {
            Amplify.Auth.fetchAuthSession(
                { result ->
                    Log.i("AmplifyQuickstart", result.toString())
                    // A session that is not signed in goes to the login fragment.
                    if (!result.isSignedIn)
                        runOnUiThread { openLoginFragment() }
                    else {
                        runOnUiThread {
                            isUserLoggedIn = true
                            openManifest()
                        }
                    }
                },
                { error -> Log.e("AmplifyQuickstart", error.toString()) }
            )
        }
        catch(e: Exception) { Log.e("OCV - Error", "Could not intialize Amplify: ${e.message}") }
    }

    /**
     * Handles push notification intents. With no message extra, it only makes sure the build has
     * run. With a message, it prepares an action to open the linked feature or the push history,
     * and picks when to run it from the built and parsed flags.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Bugsnag.leaveBreadcrumb("ManifestActivity onNewIntent()")
        val activity = this
        // The push client is set up and its token loaded on every new intent, before the message
        // is read.
        Push3Handler.initClient(this)
        Push3Handler.loadToken(activity as AppCompatActivity)
        // Attaches the current manifest to the intent's extras. It may still be null if parsing
        // has not finished.
        intent.putExtra("manifest", parser.appManifest)
        var serializableExtra: MessageModel?
        try {
            // A missing extra, or one of another type, gives null and is handled as a plain
            // launch.
            serializableExtra = intent.getSerializableExtra("message") as MessageModel?
        } catch (ex: Exception) {
            serializableExtra = null
        }
        // Not a push: builds if needed and does nothing more.
        if (serializableExtra == null) {
            if(!built)
                build(null)
            return
        }
        // A non-null copy that the delegate below can capture.
        val messageModel = serializableExtra
        // The push action. It sends push analytics first, then opens the attached feature or the
        // push history, then clears the activity's intent.
        val delegate = Delegate {
            Push3Handler.sendPushAnalytics(applicationContext, messageModel, false)
            Log.d(
                "NEW_INTENT",
                "Received notification intent"
            )
            Log.i(
                "NEW_INTENT",
                "Starting Push History activity with Push ID " + messageModel.pushID
            )
            // Tries the attached feature when it has a title. If there is none, it falls back to
            // the push history when the message has a pushID.
            if (messageModel.manifestOpen != null && messageModel.manifestOpen!!.title.isNotEmpty()) try {
                val manifestOpen = messageModel.manifestOpen!!
                // Builds a FeatureObject from the push's feature fields. submenuID is copied only
                // when it is not empty.
                val featureObject = FeatureObject().apply {
                    image = manifestOpen.image
                    title = manifestOpen.title
                    analyticsName = manifestOpen.analyticsName
                    url = manifestOpen.url
                    if (manifestOpen.submenuID != null && manifestOpen.submenuID != "") {
                        submenuID = manifestOpen.submenuID
                    }
                    type = (manifestOpen.type)
                    subtypes = (manifestOpen.subtypes)
                }
                // Open dialogs are closed first so the feature shows on top.
                OCVDialog.dismissAll()
                ManifestActionRunner.getInstance().runFeatureFromPush(
                    parser.appManifest, featureObject, messageModel.pushID
                )
            } catch (ex: java.lang.Exception) {
                // A malformed feature is only logged, and the push history fallback is not tried.
                OCVLog.e("OCV - Parse Error", "Malformed featureObject attached to push notification.")
            }
            else if (!isNullOrEmpty(messageModel.pushID)) {
                // Closes dialogs before the push history opens.
                OCVDialog.dismissAll()
                // The title and analytics id come from manifest overrides, or default to "Push
                // History" and "pushHistory".
                fragmentCoordinator.newFragment(
                    PushHistoryFragment.newInstance(
                        activity,
                        OCVArgs(
                            Pair("title", manifest?.featureTitlesOverride?.pushHistory ?: "Push History"),
                            Pair("pushID", messageModel.pushID),
                            Pair("analyticsID", manifest?.analyticsOverride?.pushHistory ?: "pushHistory")
                        )
                    )
                )
            }
            // Clears the intent so that a later handlePush call finds no extras and does not
            // replay this push.
            activity.setIntent(null)
        }
        // Not built yet: the action runs after the build's parse. Built but not parsed: it waits
        // in openPushAfterParse. Otherwise it runs right away.
        if (!built)
            build(delegate)
        else if(!parsed)
            openPushAfterParse = delegate
        else
            delegate.execute()

        // Lock to portrait
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * Looks up the manifest's features in tab order and skips any tab key with no feature. Returns
     * an empty list when there is no manifest or no tab bar.
     */
    fun getAllTabBarFeatures(): List<FeatureObject> {
        val manifest = manifest
        val mainFeatures : ArrayList<FeatureObject> = ArrayList()

        manifest?.tabBar?.tabs?.forEach{
            manifest.features[it]?.let { it1 -> mainFeatures.add(it1) }
        }
        return mainFeatures
    }
    /**
     * Collects every feature the app can reach: the nav bar left button, the tabs, the extra
     * settings features, the build lists and everything inside submenus. Features marked
     * notFavoritable are dropped, and the rest are sorted by title. Needs a parsed manifest,
     * because of manifest!!.
     */
    fun getAllUsedFeatures(): List<FeatureObject> {
        val mainManifest = manifest!!

        // Gather all features associated with the app
        // Main Features, all submenu features (recursively through nested submenus), all other features (dashboards, build)

        // Main Features
        var fullFeatureList = mutableListOf<FeatureObject>()
        // The nav bar left button key is looked up among the features, and is skipped if the key
        // is missing or unknown.
        val favoritesButton = mainManifest.navBarLeftButtonKey?.let { mainManifest.features[it] }
        if (favoritesButton != null) {
            fullFeatureList.add(favoritesButton)
        }
        // Adds the tab features in tab order.
        fullFeatureList.addAll(getAllTabBarFeatures())
        // Extra settings features go in next, and keys with no matching feature are skipped.
        mainManifest.settingsExtraFeatures?.forEach {
            mainManifest.features[it]?.let { it1 -> fullFeatureList.add(it1) }
        }
        // The build.zero and build.one key lists are added the same way.
        mainManifest.build?.zero?.forEach {
            mainManifest.features[it]?.let { it1 -> fullFeatureList.add(it1) }
        }
        mainManifest.build?.one?.forEach {
            mainManifest.features[it]?.let {it1 -> fullFeatureList.add(it1)}
        }


        // Recurse through all submenus to find their features
        var previousFeatureList = mutableListOf<FeatureObject?>()

        // Both containsAll checks treat the two lists as equal sets. Each pass adds one more level
        // of submenu features, and the loop ends when a pass adds nothing. For example, tab A
        // opens a submenu holding B, and B's submenu holds C: pass one adds B, pass two adds C,
        // and pass three adds nothing.
        while (!previousFeatureList.containsAll(fullFeatureList) || !fullFeatureList.containsAll(previousFeatureList)) {
            // Keep gathering until a pass finds no new features
            previousFeatureList.clear()
            // Takes a snapshot before the call, because gatherFeaturesFromSubmenus also appends to
            // the list it is given.
            previousFeatureList.addAll(fullFeatureList)
            fullFeatureList = gatherFeaturesFromSubmenus(fullFeatureList, mainManifest).toMutableList()
        }

        // Filters and sorts only after all submenus are gathered, so features that can't be
        // favorited still lead to the features nested under them.
        return fullFeatureList.filter {
            !it.notFavoritable
        }.sortedBy { it.title }
    }

    /**
     * Adds the features found in the submenus of the given features. Note that allUsedFeatures
     * itself is appended to, and the returned list is a deduplicated copy.
     */
    private fun gatherFeaturesFromSubmenus(
        allUsedFeatures: MutableList<FeatureObject>,
        manifest: MainManifestFeed
    ): List<FeatureObject> {
        // Mutable List will later be 'frozen' into an immutable set to remove duplicate features before ultimately returning a list of features
        val workingSet = mutableListOf<FeatureObject>()

        // Features with no submenuID, or whose id is not in manifest.submenus, add nothing.
        allUsedFeatures.forEach { feature ->
            val submenu = manifest.submenus?.get(feature.submenuID)

            submenu?.let {
                // Weather is not added to the submenu like other features are
                // This code block checks the widget of the submenu for a weather view, then synthesizes a new feature and adds it to the feature pool
                it.sections?.forEach {
                    // A weather feature is made up whenever any widget view's type contains
                    // "weather". It has the fixed title, type, image and analytics name below.
                    val widgetViews = it.widget?.views
                    if (widgetViews != null)
                        if (widgetViews.any { it.type?.contains("weather") == true })
                            // A new object is added for each matching section. Whether the copies
                            // merge in toSet depends on FeatureObject equality.
                            workingSet.add(FeatureObject().apply {
                                title = "Weather"
                                type = "9"
                                image = "weather"
                                analyticsName = "weather"
                            })
                }

                // From all featurable items on submenu pages, add the features to the working set
                // Skip non-features (items with no 'items' list and no 'url')
                val submenuSections = it.sections?.filter {
                    // Keeps sections that have an items list or a url.
                    !(it.items == null && it.url == null)
                }

                submenuSections?.forEach {
                    // A section's url is used as a feature key. A url with no matching feature
                    // adds nothing.
                    manifest.features[it.url]?.let { feature: FeatureObject ->
                        workingSet.add(feature)
                    }
                    // Each item is a feature key. Keys with no feature are skipped.
                    it.items?.forEach {
                        manifest.features[it]?.let { feature: FeatureObject ->  workingSet.add(feature) }
                    }
                }
            }
        }

        // Add all used features to the working set, then 'freeze' the set to remove duplicates through the shortcut toSet()
        allUsedFeatures.addAll(workingSet)
        // toSet drops duplicates by FeatureObject equality and keeps the first-seen order, because
        // Kotlin's toSet keeps insertion order.
        return allUsedFeatures.toSet().toMutableList()
    }

    /**
     * The toolbar flag is reset on every back press. When silenceBack is set, the default back
     * handling is skipped and each extra lifecycle delegate gets onBackPressed instead.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        widgetDoNotHideToolbar = false
        if(!silenceBack)
            super.onBackPressed()
        else extraLifecycleDelegates.forEach { it.onBackPressed() }
    }

    /**
     * Opens the first thing that applies, in this order: the forced update popup, the inactive app
     * popup, the launch popup, then the content. Only the content branch calls ocvSetup and marks
     * the activity as built.
     */
    private fun openManifest() {
        val manifestPopups = parser.appManifest!!.launchPopups

        // The == true check counts a null flag as false.
        if(parser.appManifest!!.showForcedUpdatePopup == true) {
            // A forced update popup with a Play Store button, opened in the onboarding fragment
            // without a toolbar.
            val popup = PopupObject(
                null,
                "There is a new version of the app available. Please press the button below to download the update.",
                false,
                "alert",
                null,
                "onboarding",
                null,
                "Go to Play Store",
                null,
                null,
                null,
                "Update"
            )

            // The showForcedUpdatePopup argument is how the fragment learns this is an update
            // popup.
            fragmentCoordinator.newFragment(
                OnboardingFragment.newInstance(
                    OCVArgs(
                        SerialPair("popupObject", popup),
                        SerialPair("toolbar", false),
                        SerialPair("showForcedUpdatePopup", true)
                    ),
                    this
                )
            )
        }
        else if(parser.appManifest!!.appInactive == true) {
            // The message includes the app_name resource, and the fragment also gets the
            // manifest's appInactiveTextOverride.
            val popup = PopupObject(
                null,
                "The " + resources.getString(R.string.app_name) + " has decided to no longer use this app for communications.",
                false,
                "alert",
                null,
                "onboarding",
                null,
                "",
                null,
                null,
                null,
                "App Inactive"
            )

            // Opens the inactive notice with no toolbar.
            fragmentCoordinator.newFragment(
                OnboardingFragment.newInstance(
                    OCVArgs(
                        SerialPair("popupObject", popup),
                        SerialPair("toolbar", false),
                        SerialPair("appInactiveTextOverride", parser.appManifest!!.appInactiveTextOverride)
                    ),
                    this
                )
            )
        }
        else if(!manifestPopups.isNullOrEmpty() && manifestPopups[0].popupType != "normal" && !overrideLaunchPopup &&
            (!manifestPopups[0].popupShowOnce ||
                    readCache<Boolean>("OnboardingLaunchPopup", "hasShown") != true)
        )
            // Shown only when the first launch popup's type is not "normal", overrideLaunchPopup
            // is false, and either the popup isn't show-once or the cached "hasShown" flag is not
            // true. Only the first popup decides this, but the whole list is passed on.
            fragmentCoordinator.newFragment(
                LaunchPopupOnboardingFragment.newInstance(
                    OCVArgs(SerialPair("popups", parser.appManifest!!.launchPopups), SerialPair("toolbar", false)),
                    this
                )
            )
        else {
            // A manifest openToFeature key replaces the tab or plain content.
            if(!parser.appManifest!!.openToFeature.isNullOrEmpty())
                openToFeature(parser.appManifest!!.openToFeature!!)
            else {
                // Favorites count only when favoritesUseTabbar is on and a non-empty list is
                // cached under manifestKey.
                var hasFavorites = false
                if(parser.appManifest != null && parser.appManifest!!.favoritesUseTabbar) {
                    val cachedFavorites: List<FeatureObject>? = readCache<List<FeatureObject>>("Favorites", manifestKey)

                    if(cachedFavorites != null && cachedFavorites.isNotEmpty())
                        hasFavorites = true
                }
                // The plain ManifestFragment is used only when there is no tab bar and no cached
                // favorites. Otherwise ManifestTabFragment opens, so favorites alone are enough to
                // get tabs.
                if((parser.appManifest == null || parser.appManifest!!.tabBar == null) && !hasFavorites)
                    fragmentCoordinator.newFragment(
                        ManifestFragment.newInstance(
                            OCVArgs(
                                SerialPair("toolbar", false),
                                SerialPair("ads", true),
                                SerialPair("adFeed", parser.appManifest?.adsFeed)
                            ),
                            this
                        )
                    )
                else
                    fragmentCoordinator.newFragment(
                        ManifestTabFragment.newInstance(
                            OCVArgs(
                                SerialPair("toolbar", false),
                                SerialPair("ads", true),
                                SerialPair("adFeed", parser.appManifest?.adsFeed)
                            ),
                            this
                        )
                    )
            }
            // Runs after the content fragment has been added, with the push registration flag set
            // by the login path.
            ocvSetup(pushConfigRegister)
            // Marks the build as complete.
            built = true
        }
    }

    /**
     * Builds the fragment for the manifest feature with this key. All in one public apps don't
     * require HTML. When no fragment can be made, nothing opens.
     */
    private fun openToFeature(feature: String) {
        val htmlRequired = !isAllInOnePublic
        val openFragment = ManifestActionRunner.getInstance().getFragmentFromFeature(parser.appManifest!!.features[feature], parser.appManifest, htmlRequired)
        if(openFragment != null)
            fragmentCoordinator.newFragment(openFragment)
    }

    /**
     * Loads the department manifest for key. On success it caches the key and manifest, then opens
     * the content. On failure it falls back to the cached public manifest.
     */
    fun allInOnePublicLogin(key: String, department: AllInOneDepartment?, shouldTriggerLoginAnalytic: Boolean) {
        startLoading()

        val tempActivity = this
        // shouldTriggerLoginAnalytic is false for a login from the cache, and is passed on to the
        // parser.
        parser.parseAllInOneLogin(key, shouldTriggerLoginAnalytic, object : ReturnDelegate<String> {
            override fun receive(value: String) {
                runOnUiThread {
                    displayToast("Successfully logged in, please wait.")
                    // Caching the key lets handleLoginTypes log in again on the next launch
                    // without the picker.
                    transactionCoordinator.cache("manifest", "allInOnePublicKey", key)
                    // The cached manifest is what the error branch falls back to later.
                    transactionCoordinator.cache("manifest", "allInOnePublicManifest", manifest)
                    // For example, key "dept42" logs the feature "dept42|menu".
                    AnalyticsManager.openFeature("$key|menu")
                    // The department manifest's color and theme are applied before the content
                    // opens.
                    appColor = Color.parseColor(parser.appManifest!!.primaryHex)
                    setTheme()

                    // If the user wants to set a different statusbar color, we have to set it after setting the theme
                    if(!isNullOrEmpty(parser.appManifest!!.iOSStatusBarBackgroundHex))
                        setStatusBarColor(Color.parseColor(parser.appManifest!!.iOSStatusBarBackgroundHex))

                    // Stores the picked department. It is null when logging in again from the
                    // cache.
                    currentDepartment = department

                    openManifestAfterPin.execute()
                }
            }

            override fun error(error: String) {
                try {
                    // A missing cache gives null here instead of an exception. Only an exception
                    // on this path leads to the alert and the picker.
                    val cachedManifest : MainManifestFeed? = readCache<MainManifestFeed>("manifest", "allInOnePublicManifest")

                    parser.setAndConfigureManifest(cachedManifest, false)

                    if(!networkCoordinator.checkInternet())
                        // The cached content notice appears only when there is no connection.
                        OCVDialog.createAlertDialog(tempActivity, "You are viewing cached content. Check your internet connection.")

                    // Opens the content from the cached manifest.
                    openManifestAfterPin.execute()
                } catch (e: Exception) {
                    // Error message and fallback when no usable cached manifest exists.
                    OCVLog.e("OCV - Caching Error", "No cached manifest  - error: $e")
                    OCVDialog.createAlertDialog(tempActivity, "Unable to load content. Please check your internet connection.")
                    // Falls back to the department picker.
                    openAllInOneFragment()
                }
            }
        })
    }

    /**
     * Logs in to a private all in one key. When biometricLogin is true and the device supports it,
     * a biometric prompt must succeed first. Otherwise the key is checked directly.
     */
    fun allInOnePrivateLogin(
        key: String,
        customFailureHandling: Delegate?,
        cacheAIOPublic: Boolean,
        departmentID: String?,
        shouldTriggerLoginAnalytic: Boolean,
        biometricLogin: Boolean
    ) {
        // The prompt is shown only when biometrics that the prompt accepts are available.
        // Otherwise login continues without it.
        if(biometricLogin && checkSupportForBiometric()) {
            // Errors are handled on the UI thread. A successful scan runs the key check. A single
            // failed scan does nothing and leaves the prompt open.
            bioPrompt(
                promptInfo = createPromptInfoForAppLogin(),
                onError = { errCode : Int, errString : CharSequence -> runOnUiThread { allInOnePrivateLoginError(errString, errCode) } },
                onSuccess = { _ ->
                    handleAllInOnePrivate(
                        key,
                        customFailureHandling,
                        cacheAIOPublic,
                        departmentID,
                        shouldTriggerLoginAnalytic
                    );
                    pinProtectedFragmentCurrentlyOpening = false
                },
                onFail = { }
                )
        }
        else handleAllInOnePrivate(key, customFailureHandling, cacheAIOPublic, departmentID, shouldTriggerLoginAnalytic)
    }

    /**
     * Given an error from an the AIO Login biometric prompt, shows the appropriate error screen.
     */
    private fun allInOnePrivateLoginError(errString: CharSequence, errCode : Int) {
        // The face unlock not set up message, or code 7, turns off the cached biometric preference
        // so later launches skip the prompt, and opens the login fragment.
        if(errString.toString() == "You haven\u2019t set up Face Unlock" || errCode == 7) {
            displayToast("Authentication currently disabled, please try again later")
            transactionCoordinator.cache("login", "allInOnePrivateUseBiometric", false)
            openLoginFragment()
        }
        else if(errString.toString() == "Cancel" || errCode == BiometricPrompt.ERROR_USER_CANCELED || errString.toString().contains("Too many attempts")) {
            // Cancelling, or too many attempts, sends the user to the login fragment without
            // changing the biometric preference.
            openLoginFragment()
        }
        else displayToast("Error: $errString")
    }

    /**
     * Checks the private key with the parser. On success it caches the key, optionally caches it
     * as the public key with a made-up department, applies the theme and opens the content. On
     * failure it runs customFailureHandling, or returns to login when none was given.
     */
    private fun handleAllInOnePrivate(
        key: String,
        customFailureHandling: Delegate?,
        cacheAIOPublic: Boolean,
        departmentID: String?,
        shouldTriggerLoginAnalytic: Boolean
    ) {
        // On success the parser holds the manifest for this key, and the manifest property now
        // returns it.
        parser.parseAllInOneLogin(key, shouldTriggerLoginAnalytic, object : ReturnDelegate<String> {
            override fun receive(value: String) {
                runOnUiThread {
                    displayToast("Login Verified")
                    // Caches the key so the next launch can log in again, with or without the
                    // biometric prompt.
                    transactionCoordinator.cache("login", "allInOnePrivateKey", key)
                    // When asked, the key and manifest are also stored as public all in one state.
                    if(cacheAIOPublic) {
                        transactionCoordinator.cache("manifest", "allInOnePublicKey", key)
                        transactionCoordinator.cache("manifest", "allInOnePublicManifest", manifest)
                        if(departmentID != null)
                            // The department is built from its id alone. The id fills several
                            // fields, and the rest are empty, null or zero.
                            currentDepartment = AllInOneDepartment(departmentID, "", departmentID, null, 0.0, 0.0, departmentID)
                    }

                    // Colors come from the manifest just loaded for this key.
                    appColor = Color.parseColor(parser.appManifest!!.primaryHex)
                    setTheme()

                    // If the user wants to set a different statusbar color, we have to set it after setting the theme
                    if(!isNullOrEmpty(parser.appManifest!!.iOSStatusBarBackgroundHex))
                        setStatusBarColor(Color.parseColor(parser.appManifest!!.iOSStatusBarBackgroundHex))

                    // Clears the stack and opens the content as a logged-in user.
                    openManifestAfterPin.execute()
                }
            }

            override fun error(error: String) {
                runOnUiThread {
                    // With no custom handler, the user is told and sent back to the login
                    // fragment.
                    if (customFailureHandling == null) {
                        displayToast("Could not verify previous credentials. Please log in again.")
                        openLoginFragment()
                    } else {
                        customFailureHandling.execute()
                    }
                }
            }
        })
    }

    /**
     * Support is checked for the biometrics that the prompt accepts (it has a Cancel button and
     * so takes no device credential).
     */
    fun checkSupportForBiometric(): Boolean = BiometricManager.from(this)
        .canAuthenticate(
            BIOMETRIC_WEAK
        ) == BiometricManager.BIOMETRIC_SUCCESS

    /**
     * Creates a prompt bound to frag when one is given, or to this activity, and shows it right
     * away with promptInfo.
     */
    fun bioPrompt(frag: Fragment? = null, promptInfo: BiometricPrompt.PromptInfo, onError: (Int, CharSequence) -> Unit, onSuccess: (BiometricPrompt.AuthenticationResult) -> Unit, onFail: () -> Unit) {
        val biometricPrompt = rememberBiometricPrompt(
            frag,
            onAuthenticationError = onError,
            onAuthenticationFailed = onFail,
            onAuthenticationSucceeded = onSuccess
        )

        biometricPrompt.authenticate(promptInfo)
    }

    /**
     * Callbacks run on the main executor, so the handlers run on the UI thread. The prompt is
     * bound to the fragment's lifecycle when a fragment is given, and to the activity's otherwise.
     */
    private fun rememberBiometricPrompt(frag: Fragment? = null,
        onAuthenticationError: (Int, CharSequence) -> Unit,
        onAuthenticationSucceeded: (BiometricPrompt.AuthenticationResult) -> Unit,
        onAuthenticationFailed: () -> Unit
    ): BiometricPrompt {
        val executor = ContextCompat.getMainExecutor(this)

        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                onAuthenticationError.invoke(errorCode, errString)
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                onAuthenticationSucceeded.invoke(result)
            }

            override fun onAuthenticationFailed() {
                onAuthenticationFailed.invoke()
            }
        }

        // Chooses the BiometricPrompt constructor for the host that was passed in.
        return if(frag == null) BiometricPrompt(this, executor, callback)
        else BiometricPrompt(frag, executor, callback)
    }

    /**
     * Builds the prompt info for biometric app login, titled with the app's name.
     */
    private fun createPromptInfoForAppLogin(): BiometricPrompt.PromptInfo =
        BiometricPrompt.PromptInfo.Builder()
            .setTitle("Biometric login for " + resources.getString(R.string.app_name))
            .setNegativeButtonText("Cancel")
            .build()

    /**
     * Syncs the cached all in one public push registrations of a department with the given push channel names.
     * Channels not yet cached are added; cached channels no longer in the list are removed and deregistered from Push3.
     * @param dept Department whose id the registrations belong to; if null, the cached public key is used.
     * @param pushChannelNamesToAttach Push channel names the department's registrations should match.
     */
    fun syncCachedAIOPushChannelsWithManifest(dept: AllInOneDepartment?, pushChannelNamesToAttach: List<String>? = null) {
        // Uses the cached public key when no department is given. For example, with cached
        // channels A and B for department 5, and B and C to attach, C is added and A is removed
        // and deregistered, leaving B and C.
        val currentDepartmentID: String? = readCache<String>("manifest", "allInOnePublicKey")
        // With neither a department nor a cached key, there is nothing to sync.
        if(dept == null && currentDepartmentID == null) return

        // When both exist, the given department's id wins.
        val deptID = dept?.id ?: currentDepartmentID!!

        // No cache, or an unreadable one, starts from an empty list.
        val registrations : MutableList<AllInOnePublicPushConfig>? = readCache<MutableList<AllInOnePublicPushConfig>>("AllInOnePublic", "CachedPushRegistrations")

        val cache = registrations ?: mutableListOf()

        // A separate filtered list, so removing from cache below doesn't change the list being
        // looped over.
        val sameDeptRegistrations = cache.filter { it.departmentID == deptID }
        if (sameDeptRegistrations.isEmpty()) {
            // Department never queried before, add all push channels attached to new department object to cache
            pushChannelNamesToAttach?.forEach { cache.add(AllInOnePublicPushConfig(deptID, it, false)) }
        } else {
            // Add channels not yet cached, then remove and deregister the ones no longer attached
            pushChannelNamesToAttach?.forEach { registration ->
                if (sameDeptRegistrations.firstOrNull { it.pushChannelName == registration } == null) // New Registration not in cache
                    // New channels are stored as not yet registered. addPushRegistration marks
                    // them later.
                    cache.add(AllInOnePublicPushConfig(deptID, registration, false))
            }
            // When pushChannelNamesToAttach is null, every cached channel of the department counts
            // as stale and is removed.
            sameDeptRegistrations.forEach { registration ->
                // Stale Public Push Channel Registered, changed departments away from
                if (pushChannelNamesToAttach?.firstOrNull { it == registration.pushChannelName } == null) {
                        // Removes the stale entry from the cache list.
                        cache.remove(registration)
                        // Deregisters each stale channel, one at a time, as it is found.
                        Push3Handler.deregisterHiddenChannelList(this, listOf(registration.pushChannelName))
                }
            }
        }

        // Push new data to cache
        transactionCoordinator.cache("AllInOnePublic", "CachedPushRegistrations", cache)
    }

    /**
     * Marks the cached push registrations of this Department object as registered and registers their channels with Push3.
     * @param dept Department object whose cached push registrations are registered.
     */
    fun addPushRegistration(dept: AllInOneDepartment?) {
        // A null department changes nothing.
        if (dept == null) return

        // Get existing public channel registrations
        val registrations : List<AllInOnePublicPushConfig>? = readCache<List<AllInOnePublicPushConfig>>("AllInOnePublic", "CachedPushRegistrations")

        // No cache gives an empty list, so nothing is registered and an empty list is written
        // back.
        val cache = registrations ?: emptyList()

        val filtered = mutableListOf<AllInOnePublicPushConfig>()

        // Picks the cached entries that belong to this department.
        cache.forEach {
            if (it.departmentID == dept.id) filtered.add(it)
        }

        // The entries are the same objects held in cache, so the flag change is saved when cache
        // is written below.
        filtered.forEach {
            it.isRegistered = true
        }

        // Registers every channel of this department, including ones already marked as registered.
        Push3Handler.registerHiddenChannelList(this, filtered.map { it.pushChannelName })
        // Writes back the whole list, entries for other departments included.
        transactionCoordinator.cache("AllInOnePublic", "CachedPushRegistrations", cache)
    }

    /**
     * Sets the title. If the right side of the toolbar is visible, it adds the manifest's settings
     * widget and hides that side. Since the right side is then invisible, a second call adds no
     * second widget.
     */
    fun setSingleFeatureToolbar(mAct: CoordinatorActivity, title: String) {
        setToolbar(title, null, false)

        val toolbarRelative: RelativeLayout = findViewById(R.id.toolbar_relative)
        val toolbarIcon = findViewById<ImageView>(R.id.toolbar_icon)
        val toolbarRight = findViewById<View>(R.id.toolbar_right)

        // Runs only while the right side of the toolbar is visible.
        if (toolbarRight.visibility == View.VISIBLE) {
            builder!!.setActivity(this)

            // Needs a parsed manifest, because of !!.
            val manifest = manifest!!

            // The settings widget is drawn in the manifest's primary color.
            openToFeatureSettingsIcon = ManifestBuilder.buildSettingsWidget(mAct, manifest.primaryHex, toolbarIcon, 21, 15)
            toolbarRelative.addView(openToFeatureSettingsIcon)

            // INVISIBLE keeps the view's space in the layout while hiding it.
            toolbarRight.visibility = View.INVISIBLE
        }
    }

    /**
     * Sends the current intent back through onNewIntent when it has extras. A handled push sets
     * the intent to null, so it won't run twice.
     */
    fun handlePush() {
        if(intent != null && intent.extras != null) {
            val newIntent = intent
            onNewIntent(newIntent)
        }
    }

    /**
     * Clears the whole stack and shows login again without parsing again. The next openManifest
     * marks the activity as built again.
     */
    fun rebuild() {
        built = false
        while(fragmentCoordinator.fragStack.size != 0)
            fragmentCoordinator.popBackStackNoClose()
        openLoginFragment()
    }

    /**
     * Clears the stack, deregisters push, and runs the parse and login choice again on the current
     * parser. The loading state is forced on and blocked while this happens, then unblocked and
     * stopped.
     */
    fun rebuildNewManifest() {
        // Unblocks first so startLoading can take effect, then blocks so nothing else can change
        // the loading state during the rebuild.
        unblockLoadingChanges()
        startLoading()
        blockLoadingChanges()

        built = false
        while(fragmentCoordinator.fragStack.size != 0)
            fragmentCoordinator.popBackStackNoClose()
        // Push registrations for the old manifest are removed before parsing again.
        Push3Handler.deregisterOnSignout(this)

        // Runs the whole login choice again, as it does at startup.
        parseManifest(null)

        unblockLoadingChanges()
        stopLoading()
    }

    /**
     * Applies the chosen appearance mode, pops the stack down to a limit and opens the content
     * again. Normally one fragment stays on the stack. When the InitialRedirectTabbar flag is
     * cached, the stack is emptied and ForceLoadManifest is set. For example, a stack of 3 with
     * limit 1 pops 2.
     */
    fun rebuildWeather(viewMode: AppearanceUnits?) {
        when (viewMode) {
            AppearanceUnits.LIGHT -> { AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO) }
            AppearanceUnits.DARK -> { AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES) }
            AppearanceUnits.AUTO -> { AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO) }
            AppearanceUnits.SYSTEM -> { AppCompatDelegate.setDefaultNightMode(
                AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            ) }
            else -> { }
        }
        // Cleared so that openManifest marks the activity as built again.
        built = false

        // Missing or unreadable counts as false.
        val initialRedirect = readCache<Boolean>("Weather", "InitialRedirectTabbar") ?: false

        var stackLimit = 1
        if (initialRedirect) {
            transactionCoordinator.cache("Login", "ForceLoadManifest", true)
            stackLimit = 0
        }

        // Pops until the stack is at the limit. A stack already at or below the limit is left
        // alone.
        while (fragmentCoordinator.fragStack.size > stackLimit)
            fragmentCoordinator.popBackStackNoClose()
        // Returns the user to the content after the appearance change.
        openManifest()
    }

    /**
     * Clears the launch popup fragments and sets the override, so that openManifest goes past the
     * popup branch to the content.
     */
    fun proceedFromLaunchPopup() {
        while(fragmentCoordinator.fragStack.size != 0)
            fragmentCoordinator.popBackStackNoClose()
        overrideLaunchPopup = true
        openManifest()
    }

    /**
     * Holds the delegate until it is removed again.
     */
    fun addFavoritesListener(delegate: Delegate) {
        favoritesListeners.add(delegate)
    }

    /**
     * Removes the same delegate instance that was added before.
     */
    fun removeFavoritesListener(delegate: Delegate) {
        favoritesListeners.remove(delegate)
    }

    /**
     * Calls each registered listener in the order it was added.
     */
    fun triggerFavoritesListeners() {
        favoritesListeners.forEach{ it.execute() }
    }

    /**
     * A cached language code always wins. Otherwise the device language is used only when the
     * manifest lists it and it is Spanish, French or Italian. For example, a listed "fr" gives
     * "fr", a listed "de" gives "en", and a cached "pt" gives "pt".
     */
    val languageCode : String get() {
        val langCode : String? = readCache<String>("Language", "currentLanguageCode")
        if (langCode != null)
            return langCode

        val deviceLang = Locale.getDefault().language

        return if (manifest?.languages != null && manifest!!.languages!!.contains(deviceLang))
            when (deviceLang)
            {
                Locale("es").language -> "es"
                Locale("fr").language -> "fr"
                Locale("it").language -> "it"
                else -> "en"
            }
        else "en"
    }

    /**
     * Always reads the parser's current manifest, so it is null before the first parse and changes
     * after each new login parse.
     */
    val manifest: MainManifestFeed?
        get() = parser.appManifest
}
