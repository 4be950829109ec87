package com.norvario.core.base

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Html
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import com.norvario.core.R
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.coordinators.LocationCoordinator
import com.norvario.core.base.coordinators.NetworkCoordinator
import com.norvario.core.base.coordinators.PermissionCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.error.OCVLog
import com.norvario.core.features.push_3.Push3Handler
import com.norvario.core.features.push_3.Registration
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.manifest.runners.ManifestResourceRunner
import com.norvario.core.transactions.Delegate
import com.norvario.core.transactions.ExtraLifecycleDelegate
import com.norvario.core.transactions.MainLifecycleDelegate
import com.norvario.core.utility.OCVSnackbarPackage
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Base activity of the app: holds the activity layout (toolbar, cache banner, fragment container
 * and loading overlay), creates the coordinator singletons, fans the activity's lifecycle events
 * out to the registered delegates and offers the colour, toolbar and message helpers the screens
 * use.
 */
open class CoordinatorActivity : AppCompatActivity() {

    /** The custom nav bar an all-in-one app shows at its root instead of the toolbar (OCVFragment). */
    @JvmField
    var allInOneSpecialNavBar: RelativeLayout? = null

    /** Fragments and coordinators told about new intents, permission and activity results, back and key presses. */
    val extraLifecycleDelegates: MutableList<ExtraLifecycleDelegate> = CopyOnWriteArrayList()

    /** Coordinators told about onCreate, onStart and onResume (those that implement MainLifecycleDelegate). */
    private val mainLifecycleDelegates: MutableList<MainLifecycleDelegate> = CopyOnWriteArrayList()

    val transactionCoordinator: TransactionCoordinator
        get() = TransactionCoordinator.getInstance()
    val fragmentCoordinator: FragmentCoordinator
        get() = FragmentCoordinator.getInstance()
    val locationCoordinator: LocationCoordinator
        get() = LocationCoordinator.getInstance()
    val apiCoordinator: APICoordinator
        get() = APICoordinator.getInstance()
    val networkCoordinator: NetworkCoordinator
        get() = NetworkCoordinator.getInstance()

    /** The app's primary colour; the manifest's primaryHex once it is parsed. */
    var appColor: Int = Color.parseColor(DEFAULT_APP_COLOR)

    /** Colour of the toolbar's title and icons; set from the manifest's navBarTextColor. */
    var navBarTextColor: Int = Color.WHITE

    /** True while the loading overlay is shown. */
    var isLoading = false
        private set

    // While set, startLoading and stopLoading leave the overlay as it is
    private var loadingBlocked = false

    private var mManifestKey: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)
        // The screens' options menus (onCreateOptionsMenu) show in the toolbar
        setSupportActionBar(findViewById(R.id.toolbar_menu))
        supportActionBar?.setDisplayShowTitleEnabled(false)

        findViewById<View>(R.id.toolbar_back).setOnClickListener { onBackPressed() }

        // Nothing else creates the coordinators, and their constructors take the ManifestActivity.
        val activity = this as ManifestActivity
        TransactionCoordinator.createInstance(activity)
        FragmentCoordinator.createInstance(activity)
        NetworkCoordinator.createInstance(activity)
        LocationCoordinator.createInstance(activity)
        APICoordinator.createInstance(activity, getString(R.string.app_id), getString(R.string.app_secret))
        ManifestResourceRunner.createInstance(this)
        PermissionCoordinator.createInstance(this)
        ManifestActionRunner.createInstance(this)
        addExtraLifecycleDelegate(transactionCoordinator)

        setTheme()
        hideBackButton()

        // LocationCoordinator registered itself while being created; it builds its fused location
        // client in onCreate.
        for (delegate in mainLifecycleDelegates) {
            delegate.onCreate(savedInstanceState)
        }
    }

    override fun onStart() {
        super.onStart()
        for (delegate in mainLifecycleDelegates) {
            delegate.onStart()
        }
    }

    override fun onResume() {
        super.onResume()
        for (delegate in mainLifecycleDelegates) {
            delegate.onResume()
        }
    }

    /** The session's log is kept as the last session's (developer mode's Last Session Log shows it). */
    override fun onStop() {
        super.onStop()
        OCVLog.cache(this)
    }

    // ---- lifecycle delegates ----

    /**
     * Registers a delegate for the extra lifecycle events (and, when it also is a
     * MainLifecycleDelegate, for onCreate/onStart/onResume). Returns false if it was already added.
     */
    fun addExtraLifecycleDelegate(delegate: ExtraLifecycleDelegate): Boolean {
        if (extraLifecycleDelegates.contains(delegate)) {
            return false
        }
        extraLifecycleDelegates.add(delegate)
        if (delegate is MainLifecycleDelegate && !mainLifecycleDelegates.contains(delegate)) {
            mainLifecycleDelegates.add(delegate)
        }
        return true
    }

    fun removeDelegate(delegate: ExtraLifecycleDelegate) {
        extraLifecycleDelegates.remove(delegate)
        if (delegate is MainLifecycleDelegate) {
            mainLifecycleDelegates.remove(delegate)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        for (delegate in extraLifecycleDelegates) {
            delegate.onNewIntent(intent)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        for (delegate in extraLifecycleDelegates) {
            delegate.onPermissions(requestCode, permissions, grantResults)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        for (delegate in extraLifecycleDelegates) {
            delegate.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // The first delegate that handles the key ends it
        for (delegate in extraLifecycleDelegates) {
            if (delegate.onKeyUp(keyCode, event)) {
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * A delegate that handles the press (returns true) ends it; otherwise the top fragment is
     * popped through the FragmentCoordinator, which leaves the app from its last fragment. A screen
     * that leaves by calling onBackPressed from its own onBackPressed (Notes, location alerts) pops.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (!askingDelegates) {
            askingDelegates = true
            try {
                if (extraLifecycleDelegates.any { it.onBackPressed() }) return
            } finally {
                askingDelegates = false
            }
        }
        fragmentCoordinator.popBackStack()
    }

    private var askingDelegates = false

    // ---- loading overlay ----

    fun startLoading() {
        if (loadingBlocked) {
            return
        }
        runOnUiThread {
            findViewById<View>(R.id.loading_overlay)?.visibility = View.VISIBLE
        }
        isLoading = true
    }

    fun stopLoading() {
        if (loadingBlocked) {
            return
        }
        runOnUiThread {
            findViewById<View>(R.id.loading_overlay)?.visibility = View.GONE
        }
        isLoading = false
    }

    /** Keeps the overlay as it is until unblockLoadingChanges, whatever start/stopLoading are called. */
    fun blockLoadingChanges() {
        loadingBlocked = true
    }

    fun unblockLoadingChanges() {
        loadingBlocked = false
    }

    /** Called once the main screen has been built: its new content is announced to accessibility services. */
    fun onLayoutCompleted() {
        findViewById<View>(R.id.fragment_layout)?.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
    }

    // ---- cache banner, toasts, snackbar, dialogs ----

    /** Shows the banner telling the user the screen shows cached content. */
    fun showCacheMessage() {
        runOnUiThread { findViewById<View>(R.id.cache_message)?.visibility = View.VISIBLE }
    }

    fun hideCacheMessage() {
        runOnUiThread { findViewById<View>(R.id.cache_message)?.visibility = View.GONE }
    }

    fun displayToast(message: String?) {
        runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_LONG).show() }
    }

    fun displayToastShort(message: String?) {
        runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_SHORT).show() }
    }

    /**
     * Shows a snackbar over the fragment container. With a package, its button runs the package's
     * action, and its second action runs when the snackbar goes away without the button.
     */
    fun displaySnackbar(message: String, snackbarPackage: OCVSnackbarPackage?) {
        runOnUiThread {
            val snackbar = Snackbar.make(findViewById(R.id.fragment_layout), message,
                if (snackbarPackage == null) Snackbar.LENGTH_LONG else Snackbar.LENGTH_INDEFINITE)
            if (snackbarPackage != null) {
                snackbar.setAction(snackbarPackage.text) { snackbarPackage.action?.execute() }
                snackbar.addCallback(object : Snackbar.Callback() {
                    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                        if (event != DISMISS_EVENT_ACTION) {
                            snackbarPackage.secondAction?.execute()
                        }
                    }
                })
            }
            snackbar.show()
        }
    }

    /** Closes the alert dialog currently shown (the one OCVDialog keeps). */
    fun hideAlertDialog() {
        runOnUiThread { OCVDialog.dismiss() }
    }

    /** Opens the push channel registration wizard. */
    fun displayWizard() {
        runOnUiThread { Registration(this).initDialog() }
    }

    /**
     * Setup run once the first screen is open: verifies this device's push registration
     * (registering it if needed), and registers the manifest's push channels when
     * [registerForChannelIDs] is set. "verifying" is cleared when the verification ends.
     */
    fun ocvSetup(registerForChannelIDs: Boolean) {
        preferences.edit().putBoolean("verifying", true).apply()
        Push3Handler.verifyUserPush(this, "false", false, registerForChannelIDs)
    }

    // ---- toolbar ----

    /** Shows [title] in the toolbar, with the back button when [showBack] is set; [rightIconAction] runs on a tap of the right icon. */
    fun setToolbar(title: String?, rightIconAction: Delegate?, showBack: Boolean) {
        findViewById<TextView>(R.id.toolbar_title).text = title ?: ""
        setRightIconAction(rightIconAction)
        if (showBack) showBackButton() else hideBackButton()
    }

    /** Shows [title] in the toolbar together with the right icon; the back button follows the fragment stack. */
    fun setToolbarWithRightIcon(title: String?, rightIconAction: Delegate?) {
        findViewById<TextView>(R.id.toolbar_title).text = title ?: ""
        findViewById<View>(R.id.toolbar_right).visibility = View.VISIBLE
        setRightIconAction(rightIconAction)
        if (FragmentCoordinator.getInstance().fragStack.size > 1) showBackButton() else hideBackButton()
    }

    private fun setRightIconAction(action: Delegate?) {
        val right = findViewById<View>(R.id.toolbar_right)
        if (action != null) {
            right.setOnClickListener { action.execute() }
        } else {
            right.setOnClickListener(null)
            right.isClickable = false
        }
    }

    fun showBackButton() {
        runOnUiThread { findViewById<View>(R.id.toolbar_back)?.visibility = View.VISIBLE }
    }

    fun hideBackButton() {
        runOnUiThread { findViewById<View>(R.id.toolbar_back)?.visibility = View.GONE }
    }

    // ---- colours ----

    /** The toolbar colour: the manifest's navBarColor, else the app colour. */
    val navBarColor: Int
        get() {
            val hex = (this as? ManifestActivity)?.manifest?.navBarColor
            return if (!isNullOrEmpty(hex)) Color.parseColor(hex) else appColor
        }

    fun setNavBarTextColor(hex: String?) {
        if (!isNullOrEmpty(hex)) {
            navBarTextColor = Color.parseColor(hex)
        }
    }

    /** Black on a light app colour, white on a dark one, as "#RRGGBB". */
    val contrastColorHex: String
        get() = if (isLightColor(appColor)) "#000000" else "#FFFFFF"

    fun isLightColor(color: Int): Boolean {
        return ColorUtils.calculateLuminance(color) > 0.5
    }

    /** True when the app colour is light, so dark text and icons go on it. */
    fun useDarkTheme(): Boolean {
        return isLightColor(appColor)
    }

    /** Applies the app's colours to the toolbar and the status bar. */
    fun setTheme() {
        val toolbar = findViewById<View>(R.id.toolbar_root) ?: return
        toolbar.setBackgroundColor(navBarColor)
        overrideTextAndImageColors(toolbar, navBarTextColor)
        findViewById<View>(R.id.loading_progress)?.let {
            (it as? android.widget.ProgressBar)?.indeterminateTintList = ColorStateList.valueOf(appColor)
        }
        setStatusBarColor(navBarColor)
    }

    @Suppress("DEPRECATION")
    fun setStatusBarColor(color: Int) {
        window.statusBarColor = color
    }

    fun updateBGToAppColor(view: View?) {
        updateBGToColor(view, appColor)
    }

    /** Colours a view's background, keeping the shape of a drawable background. */
    fun updateBGToColor(view: View?, color: Int) {
        if (view == null) return
        if (view.background == null) {
            view.setBackgroundColor(color)
        } else {
            view.backgroundTintList = ColorStateList.valueOf(color)
        }
    }

    /** Sets the text colour of every TextView and the tint of every ImageView in [view] and its children. */
    fun overrideTextAndImageColors(view: View?, color: Int) {
        when (view) {
            is TextView -> view.setTextColor(color)
            is ImageView -> view.setColorFilter(color)
            is ViewGroup -> for (i in 0 until view.childCount) {
                overrideTextAndImageColors(view.getChildAt(i), color)
            }
        }
    }

    // ---- helpers ----

    fun isNullOrEmpty(text: String?): Boolean {
        return text == null || text.isEmpty()
    }

    fun isNotNullOrEmpty(text: String?): Boolean {
        return !isNullOrEmpty(text)
    }

    /** [dp] density-independent pixels in pixels. */
    fun getDP(dp: Int): Int {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics))
    }

    fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val token = (currentFocus ?: window.decorView).windowToken
        imm.hideSoftInputFromWindow(token, 0)
    }

    fun share(content: String?) {
        share(null, content)
    }

    fun share(subject: String?, content: String?) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, content)
        startActivity(Intent.createChooser(intent, "Share"))
    }

    /** The plain text of an HTML string ("" for null). */
    fun escapeHtml(html: String?): String {
        if (html == null) return ""
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim()
    }

    /** The app's shared preferences file "prefs". */
    val preferences: SharedPreferences
        get() = getSharedPreferences("prefs", Context.MODE_PRIVATE)

    /**
     * True when the app runs in a test lab's robot run (system setting "firebase.test.lab"), which
     * cannot answer system dialogs and popups, so they are skipped.
     */
    fun isTestRun(): Boolean {
        return Settings.System.getString(contentResolver, "firebase.test.lab") == "true"
    }

    /** The key of the manifest being shown, as the server sent it; "main" until one is set. */
    val manifestKey: String
        get() = mManifestKey ?: "main"

    fun setManifestKey(key: String?) {
        mManifestKey = key
    }

    /** How long ago [epochSeconds] was, e.g. "5 minutes ago". */
    fun getTimeDifference(epochSeconds: Int): String {
        return DateUtils.getRelativeTimeSpanString(epochSeconds * 1000L, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()
    }

    /** Gives a carousel a height of [ratio] times the screen width. */
    fun setCarouselRatio(carousel: View, ratio: Double) {
        val params = carousel.layoutParams
        params.height = (resources.displayMetrics.widthPixels * ratio).toInt()
        carousel.layoutParams = params
    }

    /**
     * Shows [images] (file paths or URLs) full screen, starting at [position]; swiping moves
     * between them. [backgroundColor] 0 gives black.
     */
    fun pushDailyFeedFullScreen(images: ArrayList<String>, position: Int, backgroundColor: Int) {
        val dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val pager = ViewPager2(this)
        pager.setBackgroundColor(if (backgroundColor == 0) Color.BLACK else backgroundColor)
        pager.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val image = ImageView(parent.context)
                image.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                image.scaleType = ImageView.ScaleType.FIT_CENTER
                image.setOnClickListener { dialog.dismiss() }
                return object : RecyclerView.ViewHolder(image) {}
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, index: Int) {
                Glide.with(this@CoordinatorActivity).load(images[index]).into(holder.itemView as ImageView)
            }

            override fun getItemCount(): Int = images.size
        }
        dialog.setContentView(pager)
        pager.setCurrentItem(position, false)
        dialog.show()
    }

    /** Reads a value cached by the TransactionCoordinator under [group] and [key]; null if absent or of another type. */
    inline fun <reified T> openFileInputOCVCache(group: String, key: String): T? {
        return TransactionCoordinator.getInstance().load<T>(group, key)
    }

    companion object {
        const val DEFAULT_APP_COLOR = "#1565C0"
    }
}
