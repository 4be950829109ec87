/*
 * Starts the app over each login content and drives its gate: it types into fields by id, taps,
 * and waits until the expected gate or welcome text appears. freshInstall clears the parsed
 * manifest and the cache files before each test. relaunch destroys the activity and clears the
 * manifest again but keeps the files, so a relaunch shows what the app cached. Server checks run
 * against StandInServer, and one test points it at changed content mid-test. The biometric and QR
 * paths are driven through Robolectric shadows and through reflection.
 */
package com.norvario.core.features

import android.Manifest
import android.widget.EditText
import android.widget.Spinner
import com.norvario.core.R
import com.norvario.core.StartHarness
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.features.webview.WebviewFragment
import com.norvario.core.manifest.ManifestParser
import com.norvario.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import de.klimek.scanner.OnDecodedCallback
import de.klimek.scanner.ScannerView
import java.io.File
import java.nio.file.Files

/**
 * The login gates of ManifestActivity.handleLoginTypes, from the start, each with its content
 * (stubs/content/login-*): the gate shows, the user logs in, the main screen of the right manifest
 * opens; then the cached login on a relaunch, the server refusing it, and sign-out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LoginTest {

    /**
     * Each test starts as a fresh install: the app's singletons outlive a test in this JVM, and
     * TransactionCoordinator keeps the first activity, so its cache files and the parsed manifest
     * are dropped.
     */
    @Before
    fun freshInstall() {
        // Cleared so that the next launch parses this test's own manifest.
        ManifestParser.getInstance().appManifest = null
        // Before any activity is kept, reading it throws a NullPointerException; then there is no
        // cache directory and nothing is dropped.
        val cache = try { TransactionCoordinator.getInstance().activity.filesDir } catch (e: NullPointerException) { null }
        cache?.listFiles()?.forEach { it.delete() }
    }

    /**
     * No wait here; each test calls waitFor for its first screen.
     */
    private fun start(content: String) = StartHarness(File("stubs/content/$content").absoluteFile).apply { launch() }

    /** Settles until [text] is on screen (the manifest is parsed on a background thread). */
    private fun StartHarness.waitFor(text: String): List<String> {
        // A 30 s deadline for the text to appear.
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            // Compose content shows in the texts once the screen is drawn, as AppRun draws it
            // (its screenshot) before it reads them
            screenshot(File("target/login-test/last.png"))
            val texts = visibleTexts()
            if (texts.any { it.contains(text) }) return texts
            // Texts are checked before the deadline, so a text that shows on the last pass still
            // counts; fail throws and ends the loop.
            if (System.currentTimeMillis() > end) fail("'$text' not on screen: $texts")
            // Runs pending work, giving the background parse and the UI time before the next look.
            settle()
        }
    }

    /** A new start of the app: the activity is recreated and the parser keeps no manifest. */
    private fun StartHarness.relaunch() {
        // Unlike freshInstall, the cache files are kept, so the gate's cached login is what the
        // new start sees.
        controller.pause().stop().destroy()
        ManifestParser.getInstance().appManifest = null
        launch()
    }

    private fun StartHarness.field(id: Int, text: String) {
        // setText replaces the field's content, unlike type, so a wrong entry is fully overwritten
        // by the next one.
        activity.findViewById<EditText>(id).setText(text)
    }

    @Test
    fun pinIdGateOpensTheAppOnlyWithThePinTheServerVerifies() {
        val harness = start("login-pin")
        harness.waitFor("Enter your PIN")
        // The main screen is not reached before a login.
        assertFalse(harness.visibleTexts().contains("Welcome, staff"))

        harness.field(R.id.edit_password, "9999")
        harness.tap("Log In")
        assertEquals("Incorrect PIN. Please try again.", harness.newToast())
        // After a wrong PIN the toast shows and the gate stays.
        assertTrue(harness.visibleTexts().contains("Enter your PIN"))

        harness.field(R.id.edit_password, "2468")
        harness.tap("Log In")
        harness.waitFor("Welcome, staff")
    }

    @Test
    fun cachedPinIsReusedOnRelaunchUntilTheServerRefusesItAndSignOutClearsIt() {
        val harness = start("login-pin")
        harness.waitFor("Enter your PIN")
        harness.field(R.id.edit_password, "2468")
        harness.tap("Log In")
        harness.waitFor("Welcome, staff")

        // relaunch: the cached PIN is checked again by the server, no gate
        harness.relaunch()
        harness.waitFor("Welcome, staff")
        // The gate is skipped, not shown and passed.
        assertFalse(harness.visibleTexts().contains("Enter your PIN"))

        // sign out from Settings: the gate comes back, and stays on a relaunch
        harness.tap("Settings")
        harness.tap("Sign Out")
        harness.waitFor("Enter your PIN")
        harness.relaunch()
        harness.waitFor("Enter your PIN")

        // the PIN changes on the server: the cached one is refused on the next start
        harness.field(R.id.edit_password, "2468")
        harness.tap("Log In")
        harness.waitFor("Welcome, staff")
        // The content is copied to a temporary directory, its PIN file is rewritten, and
        // StandInServer is pointed at the copy, so the cached PIN no longer matches on the next
        // start.
        val changed = Files.createTempDirectory("login-pin-changed").toFile()
        File("stubs/content/login-pin").copyRecursively(changed)
        File(changed, "apps/sampleapp/pins.json").writeText("""{"staffPin": "1111"}""")
        StandInServer.shared(changed)
        harness.relaunch()
        harness.waitFor("Enter your PIN")
        assertEquals("Your credentials have changed. Please log in again.", harness.newToast())
    }

    @Test
    fun dropdownGateOpensThePickedManifestAfterItsPinAndKeepsItUntilSignOut() {
        val harness = start("login-dropdown")
        harness.waitFor("Choose your login and enter its PIN")
        assertTrue(harness.visibleTexts().contains("North District"))

        // Position 1 picks the second login; its own PIN, 1357, opens the South District manifest.
        harness.activity.findViewById<Spinner>(R.id.authtype_dropdown).setSelection(1)
        harness.field(R.id.edit_password, "0000")
        harness.tap("Log In")
        assertEquals("Incorrect PIN. Please try again.", harness.newToast())

        harness.field(R.id.edit_password, "1357")
        harness.tap("Log In")
        harness.waitFor("Welcome to South District")

        harness.relaunch()
        // The picked login is cached, so the relaunch opens the same manifest without the gate.
        harness.waitFor("Welcome to South District")

        harness.tap("Settings")
        harness.tap("Sign Out")
        harness.waitFor("Choose your login and enter its PIN")
    }

    @Test
    fun cognitoGateSignsInAConfiguredUserAndTheSessionLastsUntilSignOut() {
        val harness = start("login-cognito")
        harness.waitFor("Log in to continue")

        harness.field(R.id.edit_username, "member")
        harness.field(R.id.edit_password, "wrong")
        harness.tap("Log In")
        assertTrue(harness.visibleTexts().contains("Log in to continue"))
        // Only that some toast appeared is checked; its text is not pinned.
        assertTrue(harness.newToast() != null)

        harness.field(R.id.edit_password, "Member#2026")
        harness.tap("Log In")
        harness.waitFor("Welcome, member")

        harness.relaunch()
        harness.waitFor("Welcome, member")

        harness.tap("Settings")
        harness.tap("Sign Out")
        harness.waitFor("Log in to continue")
        harness.relaunch()
        harness.waitFor("Log in to continue")
    }

    @Test
    fun allInOnePublicPickerOpensTheChosenDepartmentAndReopensItOnRelaunch() {
        val harness = start("login-aio-public")
        // waitFor returns the texts it found, which are reused here.
        val welcome = harness.waitFor("Get Started")
        // the login footer's button (a feature key) and the access code link
        assertTrue(welcome.toString(), welcome.containsAll(listOf("Call Us", "Use Access Code")))
        harness.tap("Get Started")
        val list = harness.waitFor("Fire Department")
        for (text in listOf("Police Department", "Privacy Policy", "Request Help"))
            assertTrue("'$text' in $list", list.contains(text))

        harness.type("pol")
        // Typing filters the department list as it goes.
        assertFalse(harness.visibleTexts().contains("Fire Department"))
        harness.tap("Police Department")
        // a department with an access code asks for it
        harness.waitFor("Enter your access code.")
        harness.type("1111")
        harness.tap("Submit")
        assertEquals("Incorrect Access Code", harness.newToast())
        // After a wrong code, the department is tapped again to enter another code.
        harness.tap("Police Department")
        harness.type("4321")
        harness.tap("Submit")
        harness.waitFor("Welcome to the Police Department")

        harness.relaunch()
        harness.waitFor("Welcome to the Police Department")
    }

    @Test
    fun allInOnePublicAccessCodeLogsInWithAPrivateKey() {
        val harness = start("login-aio-public")
        harness.waitFor("Use Access Code")
        harness.tap("Use Access Code")
        harness.type("nope")
        harness.tap("Submit")
        assertEquals("Invalid Access Code, please try again", harness.newToast())
        // After the refusal, the access code entry is opened again for the next try.
        harness.tap("Use Access Code")
        harness.type("staff2026")
        harness.tap("Submit")
        harness.waitFor("Welcome, agency staff")

        harness.relaunch()
        harness.waitFor("Welcome, agency staff")
    }

    @Test
    fun allInOnePrivateGateTakesAnAccessCodeAndKeepsItUntilSignOut() {
        val harness = start("login-aio-private")
        harness.waitFor("Enter your access code")
        // The access code goes in the username field.
        harness.field(R.id.edit_username, "nope")
        harness.tap("Log In")
        assertEquals("Invalid access code, please try again.", harness.newToast())
        harness.field(R.id.edit_username, "staff2026")
        harness.tap("Log In")
        harness.waitFor("Welcome, agency staff")

        harness.relaunch()
        harness.waitFor("Welcome, agency staff")
        harness.tap("Settings")
        harness.tap("Sign Out")
        harness.waitFor("Enter your access code")
    }

    @Test
    fun allInOnePrivateBiometricOptInAsksForBiometricsOnRelaunch() {
        // the device (Robolectric's biometric shadows) has biometrics set up
        try {
            val harness = start("login-aio-private")
            harness.waitFor("Use biometric login")
            harness.tap("Use biometric login")
            harness.field(R.id.edit_username, "staff2026")
            harness.tap("Log In")
            harness.waitFor("Welcome, agency staff")

            // relaunch: the cached key opens the app only after the biometric prompt succeeds
            harness.relaunch()
            // After a relaunch the prompt is up and the main screen is not yet shown.
            assertTrue(ShadowBiometricPrompt.getCurrentPrompt() != null)
            assertFalse(harness.visibleTexts().contains("Welcome, agency staff"))
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            harness.waitFor("Welcome, agency staff")
        } finally {
            // Reset in finally, so the prompt state does not carry into later tests in the same
            // JVM even when this one fails.
            ShadowBiometricPrompt.reset()
        }
    }

    @Test
    fun allInOnePublicPrivacyLinkAndQrCodeOfADepartment() {
        // Granted before start, so the scanner opens without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val harness = start("login-aio-public")
        harness.waitFor("Get Started")
        harness.tap("Get Started")
        harness.waitFor("Fire Department")
        // the privacy link opens the privacy policy page over the picker
        harness.tap("Privacy Policy")
        // The privacy link pushes a WebviewFragment onto the coordinator's fragment stack.
        assertTrue(FragmentCoordinator.getInstance().fragStack.last() is WebviewFragment)
        harness.back()
        harness.waitFor("Fire Department")
        harness.tap("qrCode")

        // the camera is a device: the scanner view of the dialog is handed the decoded code
        val scanner = ShadowDialog.getLatestDialog().findViewById<ScannerView>(R.id.qr_scanner_camera)
        // The callback field is private on ScannerView, so it is read by reflection and called
        // with the code as if the camera had decoded it.
        val callback = ScannerView::class.java.getDeclaredField("onDecodedCallback").apply { isAccessible = true }
        (callback.get(scanner) as OnDecodedCallback).onDecoded("fire")
        // The code fire opens the Fire Department's welcome.
        harness.waitFor("Welcome to the Fire Department")
    }
}

