/*
 * Builds one login form whose fields, labels and checks depend on the manifest's login authType,
 * then turns a tap on the login button into the matching check. onViewInflated sets up the form
 * and footer once. submit reads the trimmed inputs and passes them to checkPin, loginWithKey,
 * loginAllInOnePrivate or signIn. Each of these shows the button spinner through setWorking while
 * its request runs and clears it in a callback on the UI thread. Only a passed check reaches the
 * stored onLoggedIn delegate, and the binding set in onViewInflated must exist before any of these
 * methods run.
 */
package com.norvario.core.features.app_pin_protection

import android.Manifest
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.amplifyframework.core.Amplify
import com.bumptech.glide.Glide
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.PermissionCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.databinding.WholeAppPinProtectionBinding
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.MainManifestFeed
import com.norvario.core.transactions.Delegate
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs
import de.klimek.scanner.ScannerView

/**
 * The login screen that guards the whole app, opened by ManifestActivity.openLoginFragment for the
 * manifest's login authType:
 * - "pinID": a PIN checked against the PIN service for the manifest's pinID, cached as ("login", "pin");
 * - "dropdown": an entry picked from the login's dropdown and a PIN checked against the PIN
 *   service for the entry's pinID (else the login's); the entry's manifest is then loaded with
 *   ManifestParser.parseManifestByKey and cached as ("login", "dropdownKey") with the manifest as
 *   ("login", "dropdownManifest");
 * - "allInOnePrivate": an access key (typed or scanned as a QR code) handed to
 *   ManifestActivity.allInOnePrivateLogin, with the biometric opt-in cached as
 *   ("login", "allInOnePrivateUseBiometric");
 * - "cognito": a username and password signed in through Amplify Auth.
 * Each successful login runs the delegate given to [newInstance] (the activity opens the manifest),
 * except allInOnePrivate, whose login the activity completes itself.
 */
class PinProtectedAppFragment : OCVFragment() {

    /**
     * Runs after a successful login and is set only by newInstance; every call goes through ?. so
     * a null delegate is simply skipped.
     */
    private var onLoggedIn: Delegate? = null
    /**
     * Assigned at the start of onViewInflated; every other method uses it, so none of them may run
     * before the view is inflated.
     */
    private lateinit var binding: WholeAppPinProtectionBinding

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity, delegate: Delegate): BaseFragment {
            val fragment = PinProtectedAppFragment()
            fragment.setCoordinatorAct(activity)
            fragment.onLoggedIn = delegate
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.setArguments(bundle)
            return fragment
        }

        /**
         * Base address of the PIN check; checkPin posts the PIN and pinID to it as the request
         * body.
         */
        private const val PIN_CHECK_HEADER = "https://api.vendor.example/apps/pin/check/"
    }

    override fun setLayoutID() {
        layoutID = R.layout.whole_app_pin_protection
    }

    override fun onClick(v: View?) {
    }

    /**
     * Read again on every access: a manifest in the fragment's arguments wins, otherwise the
     * activity's current manifest is used, so the host must be a ManifestActivity for the cast to
     * hold.
     */
    private val manifest: MainManifestFeed?
        get() = (arguments["manifest"] as MainManifestFeed?) ?: (mAct as ManifestActivity).manifest

    /**
     * Null when there is no manifest or no login, which sends onViewInflated and submit into their
     * else branches.
     */
    private val authType: String?
        get() = manifest?.login?.authType

    override fun onViewInflated() {
        binding = WholeAppPinProtectionBinding.bind(findViewById<View>(R.id.pin_protection_constraint))
        val activity = mAct as ManifestActivity
        val login = manifest?.login

        mAct.stopLoading()

        binding.pinLogo.setImageResource(R.drawable.androidappicon)

        binding.buttonLoginColor.setBackgroundColor(mAct.appColor)
        binding.buttonLoginText.setTextColor(Color.parseColor(mAct.contrastColorHex))
        binding.buttonRegisterText.setTextColor(mAct.appColor)

        // Any authType other than these four, null included, keeps the default fields, and submit
        // then runs the delegate without any check.
        when (authType) {
            "pinID" -> {
                binding.loginText.text = "Enter your PIN"
                binding.editUsername.visibility = View.GONE
                binding.editPassword.hint = "PIN"
            }
            "dropdown" -> {
                binding.loginText.text = "Choose your login and enter its PIN"
                binding.editUsername.visibility = View.GONE
                binding.editPassword.hint = "PIN"
                binding.authtypeDropdown.visibility = View.VISIBLE
                // Labels fall back from title to manifestKey to an empty string, and their order
                // follows login.dropdown, so the spinner position equals the entry index that
                // submit reads back. For entries (title "North", key "n1") and (no title, key
                // "s2") the labels are "North" and "s2", and position 1 picks the second entry.
                binding.authtypeDropdown.adapter = ArrayAdapter(mAct, android.R.layout.simple_spinner_dropdown_item,
                    login?.dropdown.orEmpty().map { it.title ?: it.manifestKey ?: "" })
            }
            "allInOnePrivate" -> {
                binding.loginText.text = "Enter your access code"
                binding.editUsername.hint = "Access Code"
                binding.editPassword.visibility = View.GONE
                // The switch appears only when the manifest enables biometrics and the device
                // supports them; it starts from the cached opt-in, or false when nothing was
                // cached.
                if (login?.enableBiometrics == true && activity.checkSupportForBiometric()) {
                    binding.biometricSwitch.visibility = View.VISIBLE
                    binding.biometricSwitch.isChecked =
                        TransactionCoordinator.getInstance().load<Boolean>("login", "allInOnePrivateUseBiometric") ?: false
                }
                // Comparing with != true also shows the QR button when subtypes is null; only an
                // explicit "noQR" hides it.
                if (login?.subtypes?.contains("noQR") != true) {
                    binding.qrButton.visibility = View.VISIBLE
                    binding.qrButton.setOnClickListener { openQRScanner(activity) }
                }
            }
            "cognito" -> {
                binding.loginText.text = "Log in to continue"
                binding.editUsername.hint = "Username"
                // Only cognito offers a password reset, and the reset reads the username field.
                binding.forgotPassword.visibility = View.VISIBLE
                binding.forgotPassword.setOnClickListener { resetPassword() }
            }
            else -> binding.loginText.text = "Log in to continue"
        }

        // One click handler serves every authType; submit checks authType again at click time.
        binding.buttonLoginCard.setOnClickListener { submit(activity) }

        buildFooter(activity)
    }

    private fun setWorking(working: Boolean) {
        // The text goes INVISIBLE rather than GONE so the button keeps its size while the spinner
        // shows, and the card stops taking clicks so repeated taps do not start another request.
        binding.buttonLoginSpinner.visibility = if (working) View.VISIBLE else View.GONE
        binding.buttonLoginText.visibility = if (working) View.INVISIBLE else View.VISIBLE
        binding.buttonLoginCard.isClickable = !working
    }

    private fun submit(activity: ManifestActivity) {
        // Both fields are trimmed, so input made only of spaces counts as empty in the checks
        // below.
        val username = binding.editUsername.text.toString().trim()
        val password = binding.editPassword.text.toString().trim()
        mAct.hideKeyboard()

        when (authType) {
            "pinID" -> if (password.isEmpty()) mAct.displayToast("Please enter your PIN.") else checkPin(password, null) {
                TransactionCoordinator.getInstance().cache("login", "pin", password)
                onLoggedIn?.execute()
            }
            "dropdown" -> {
                // getOrNull turns a position with no matching entry, such as the -1 an empty
                // spinner reports, into null, which leads to the choose-your-login message.
                val option = manifest?.login?.dropdown?.getOrNull(binding.authtypeDropdown.selectedItemPosition)
                // The choice is checked before the PIN, and the entry's own pinID goes to
                // checkPin, whose success then loads the entry's manifest.
                if (option?.manifestKey == null) mAct.displayToast("Please choose your login.")
                else if (password.isEmpty()) mAct.displayToast("Please enter your PIN.")
                else checkPin(password, option.pinID) { loginWithKey(activity, option.manifestKey) }
            }
            "allInOnePrivate" -> if (username.isEmpty()) mAct.displayToast("Please enter your access code.") else loginAllInOnePrivate(activity, username)
            "cognito" -> if (username.isEmpty() || password.isEmpty()) mAct.displayToast("Please enter your username and password.") else signIn(username, password)
            else -> onLoggedIn?.execute()
        }
    }

    /** Checks the PIN for [optionPinID] (else the login's pinID) and runs [onVerified] when it is right. */
    private fun checkPin(pin: String, optionPinID: String?, onVerified: () -> Unit) {
        // The first non-null value wins: the dropdown entry's pinID, then a "pinID" in the
        // fragment's arguments, then the manifest login's pinID.
        val pinID = optionPinID ?: arguments["pinID"] as String? ?: manifest?.login?.pinID
        setWorking(true)
        // The body is the PIN and the pinID joined by a slash, so PIN "1234" with pinID "77" posts
        // "1234/77".
        APICoordinator.getInstance().POST(PIN_CHECK_HEADER, "$pin/$pinID", object : ReturnDelegate<String> {
            override fun receive(value: String?) {
                // Both callbacks switch to the UI thread before touching views, and both clear the
                // spinner whatever the outcome.
                mAct.runOnUiThread {
                    setWorking(false)
                    // Success depends only on the response text containing "PIN verified"; a null
                    // reply or any other text counts as a wrong PIN.
                    if (value != null && value.contains("PIN verified")) {
                        mAct.displayToast("PIN Verified.")
                        onVerified()
                    } else {
                        mAct.displayToast("Incorrect PIN. Please try again.")
                    }
                }
            }

            override fun error(error: String?) {
                mAct.runOnUiThread {
                    setWorking(false)
                    // A failed request is reported as a connection problem, apart from a wrong
                    // PIN.
                    mAct.displayToast("Could not verify the PIN. Please check your internet connection.")
                }
            }
        })
    }

    private fun loginWithKey(activity: ManifestActivity, key: String) {
        setWorking(true)
        // Loads the chosen entry's manifest into the activity's parser; on success, the parser's
        // appManifest is what gets cached.
        activity.parser.parseManifestByKey(key, object : ReturnDelegate<String> {
            override fun receive(value: String?) {
                mAct.runOnUiThread {
                    setWorking(false)
                    // The key and the manifest are cached, and the app colour is taken from the
                    // manifest's primaryHex when it has one, all before the delegate runs.
                    TransactionCoordinator.getInstance().cache("login", "dropdownKey", key)
                    TransactionCoordinator.getInstance().cache("login", "dropdownManifest", activity.parser.appManifest)
                    activity.parser.appManifest?.primaryHex?.let { mAct.appColor = Color.parseColor(it) }
                    onLoggedIn?.execute()
                }
            }

            override fun error(error: String?) {
                mAct.runOnUiThread {
                    setWorking(false)
                    mAct.displayToast("Unable to load content. Please try again.")
                }
            }
        })
    }

    private fun loginAllInOnePrivate(activity: ManifestActivity, key: String) {
        // The opt-in counts only when the switch is visible, so a hidden switch never stores true,
        // whatever its checked state.
        val useBiometric = binding.biometricSwitch.visibility == View.VISIBLE && binding.biometricSwitch.isChecked
        // Cached before the login starts, so it is stored whether or not the code is accepted.
        TransactionCoordinator.getInstance().cache("login", "allInOnePrivateUseBiometric", useBiometric)
        setWorking(true)
        // The lambda clears the spinner and reports an invalid code; nothing here clears the
        // spinner on success, where the activity carries the login on.
        activity.allInOnePrivateLogin(key, {
            setWorking(false)
            mAct.displayToast("Invalid access code, please try again.")
        }, false, null, true, false)
    }

    private fun signIn(username: String, password: String) {
        setWorking(true)
        // Amplify's callbacks are moved to the UI thread because they update views.
        Amplify.Auth.signIn(username, password,
            { result ->
                mAct.runOnUiThread {
                    setWorking(false)
                    // A sign-in that is not complete, for example one that needs a further step,
                    // is reported and goes no further; only a complete one marks the activity as
                    // logged in and runs the delegate.
                    if (result.isSignInComplete) {
                        (mAct as ManifestActivity).isUserLoggedIn = true
                        onLoggedIn?.execute()
                    } else {
                        mAct.displayToast("Sign in could not be completed.")
                    }
                }
            },
            { error ->
                mAct.runOnUiThread {
                    setWorking(false)
                    // The error's own message is shown when it has one.
                    mAct.displayToast(error.message ?: "Sign in failed.")
                }
            }
        )
    }

    private fun resetPassword() {
        val username = binding.editUsername.text.toString().trim()
        // The reset is requested for the username typed in the field, so an empty field stops
        // here; no spinner is shown while the request runs.
        if (username.isEmpty()) {
            mAct.displayToast("Please enter your username.")
            return
        }
        Amplify.Auth.resetPassword(username,
            { mAct.runOnUiThread { mAct.displayToast("A password reset code has been sent.") } },
            { error -> mAct.runOnUiThread { mAct.displayToast(error.message ?: "Could not reset the password.") } }
        )
    }

    /**
     * Scans an access code with the same scanner dialog as the all in one search bar.
     */
    private fun openQRScanner(activity: ManifestActivity) {
        // When camera permission is not granted, the scanner dialog is never opened.
        if (!PermissionCoordinator.getInstance().requestPermissionWithForce(
                PermissionCoordinator.getRequestCode(Manifest.permission.CAMERA))) {
            mAct.displayToast("Please enable Camera permission to scan codes.")
            return
        }
        val qrDialog = Dialog(mAct, R.style.OCVAlertDialog)
        val qrContainer = LayoutInflater.from(mAct).inflate(R.layout.qr_code_scanner_no_code, null, false)
        qrContainer.findViewById<View>(R.id.qr_scanner_dismiss).setOnClickListener { qrDialog.dismiss() }
        qrContainer.findViewById<CardView>(R.id.qr_scanner_container).setCardBackgroundColor(mAct.appColor)
        qrContainer.findViewById<TextView>(R.id.qr_scanner_header).setTextColor(Color.parseColor(mAct.contrastColorHex))
        val scannerView = qrContainer.findViewById<ScannerView>(R.id.qr_scanner_camera)
        qrDialog.setContentView(qrContainer)
        // Stopping the scanner on dismiss covers every way the dialog closes: the dismiss button,
        // back, or a decoded code.
        qrDialog.setOnDismissListener { scannerView.stopScanning() }
        qrDialog.show()
        // A decoded code closes the dialog, fills the access-code field and logs in with it at
        // once, on the UI thread because views change.
        scannerView.setOnDecodedCallback { code: String ->
            mAct.runOnUiThread {
                qrDialog.dismiss()
                binding.editUsername.setText(code)
                loginAllInOnePrivate(activity, code)
            }
        }
        // Scanning starts only after the dialog and its callbacks are set up.
        scannerView.startScanning()
    }

    /**
     * The login footer of the manifest: an image whose tap runs the feature keyed by
     * footerImageAction, and one button per feature key.
     */
    private fun buildFooter(activity: ManifestActivity) {
        // Nothing is built without a manifest and a login footer.
        val feed = manifest ?: return
        val footer = feed.login?.footer ?: return
        if (!footer.footerImage.isNullOrEmpty()) {
            binding.footerImage.visibility = View.VISIBLE
            // The height in dp defaults to 60 and is cut to a whole number before conversion, so
            // 45.7 becomes 45 dp.
            binding.footerImage.layoutParams.height = mAct.getDP((footer.footerImageHeight ?: 60.0).toInt())
            Glide.with(mAct).load(footer.footerImage).into(binding.footerImage)
            binding.footerImage.setOnClickListener {
                // A footerImageAction with no matching feature makes the tap do nothing.
                feed.features[footer.footerImageAction]?.let { ManifestActionRunner.getInstance().runFeature(feed, it) }
            }
        }
        footer.buttons?.forEach { key ->
            val feature = feed.features[key] ?: return@forEach
            val button = Button(activity)
            // A missing backgroundHex falls back to white, and the text colour follows the
            // background's lightness, black on light and white on dark, so a white background gets
            // black text.
            val background = Color.parseColor(feature.backgroundHex ?: "#ffffff")
            button.text = feature.title
            button.setBackgroundColor(background)
            button.setTextColor(if (mAct.isLightColor(background)) Color.BLACK else Color.WHITE)
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            // Each button takes the full width of the footer and an 8 dp top margin that separates
            // it from the one above.
            params.setMargins(0, mAct.getDP(8), 0, 0)
            button.layoutParams = params
            button.setOnClickListener { ManifestActionRunner.getInstance().runFeature(feed, feature) }
            binding.footerButtons.addView(button)
        }
    }
}
