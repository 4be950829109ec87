/*
 * Each test runs the whole app through StartHarness and checks what the user would see and what
 * the app starts. The content comes from a folder in stubs/content, or from a temporary copy whose
 * manifest contentWith has edited. @Before resets the app's singletons, so every test begins as a
 * new process. relaunch ends the current activity, drops the parser's manifest and starts again,
 * on other content if given; it neither resets the coordinators nor deletes files, so what the
 * previous start remembered carries into the next, which is what the show-once checks look at.
 * started drains Robolectric's record of started intents, so each call sees only what came after
 * the previous one.
 */
package com.norvario.core

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.ViewFlipper
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.features.blood_pressure_checker.BloodPressureFragment
import com.norvario.core.features.onboarding_popup.OnboardingPopupContainer
import com.norvario.core.features.page.PageFragment
import com.norvario.core.manifest.ManifestParser
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.FeatureObject
import com.norvario.core.models.PopupObject
import com.norvario.core.utility.OCVArgs
import com.norvario.standin.StandInServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.nio.file.Files

/**
 * Popups, ads and detail buttons, from the start with the stubs/content/popups-* content: the
 * server's forced-update and app-inactive gates, launch popups, onboarding pages before a
 * feature, the ad flipper of the main screen, a page's detail button.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PopupsTest {

    /**
     * Relative to the working directory and made absolute before it is handed to StandInServer or
     * copied.
     */
    private fun content(name: String) = File("stubs/content/$name").absoluteFile

    // a copy of a content folder whose manifest is changed by edit
    private fun contentWith(name: String, edit: (JSONObject) -> Unit): File {
        // A new, uniquely named temporary directory on every call (name is only its prefix), so
        // two edits of the same folder in one test never share files.
        val dir = Files.createTempDirectory(name).toFile()
        content(name).copyRecursively(dir)
        // Only the manifest of apps/sampleapp is edited; every other file of the copy stays as
        // copied.
        val manifest = File(dir, "apps/sampleapp/manifest.json")
        // The manifest is parsed, handed to edit to change in place (also returns the same
        // object), then written back over the copied file.
        manifest.writeText(JSONObject(manifest.readText()).also(edit).toString())
        return dir
    }

    // a new start of the app (the parser keeps no manifest in memory), on the content given
    private fun relaunch(harness: StartHarness, contentDir: File? = null) {
        // Pause, stop and destroy run in lifecycle order, ending the running activity before
        // launch builds a new controller.
        harness.controller.pause().stop().destroy()
        ManifestParser.getInstance().appManifest = null
        // Null leaves the server on the folder it served last, so relaunch(harness) alone starts
        // again on the same content.
        if (contentDir != null) StandInServer.shared(contentDir)
        // launch sets its settings and policies again and replaces harness.controller, so the
        // harness reads the new activity from here on.
        harness.launch()
    }

    // what the app started since the last call, leaving out the start's permission requests
    private fun started(activity: Activity) = generateSequence { shadowOf(activity).nextStartedActivity }
        .filter { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }.toList()

    /**
     * Called without freshInstall, so only the singletons are reset; it runs before any launch,
     * since the coordinators keep the first activity they are given.
     */
    @Before
    fun newProcess() = StartHarness.newProcess()

    /**
     * The last fragment on the coordinator's stack is the screen on top; last() throws if the
     * stack is empty.
     */
    private fun topScreen() = FragmentCoordinator.getInstance().fragStack.last()

    @Test
    fun forcedUpdateBlocksTheStartAndItsButtonOpensTheStore() {
        val harness = StartHarness(content("popups-update"))
        val activity = harness.launch()
        // Drains what the start itself launched, so the checks after back and after the tap see
        // only the intents those two cause.
        started(activity)
        // The list of visible texts is the failure message, so a failing run shows what was on
        // screen.
        assertTrue(harness.visibleTexts().toString(), harness.visibleTexts().containsAll(listOf("Update", "Go to Play Store")))
        assertFalse(harness.visibleTexts().contains("Welcome to Sample County"))

        // back leaves the app for the home screen; it does not get past the popup
        harness.back()
        // Exactly one intent, with the single category HOME, is expected; single() also fails for
        // an intent that carries more than one category.
        assertEquals(listOf(Intent.CATEGORY_HOME), started(activity).map { it.categories?.single() })
        assertTrue(harness.visibleTexts().contains("Go to Play Store"))
        assertFalse(harness.visibleTexts().contains("Welcome to Sample County"))

        harness.tap("Go to Play Store")
        // single() fails unless the tap started exactly one activity.
        val store = started(activity).single()
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=${activity.packageName}", store.dataString)
    }

    @Test
    fun appInactiveShowsTheServersTextInsteadOfTheApp() {
        val harness = StartHarness(content("popups-inactive"))
        harness.launch()
        val texts = harness.visibleTexts()
        assertTrue(texts.toString(), texts.contains("App Inactive"))
        assertTrue(texts.contains("Sample County now sends its news by text message. This app is no longer in use."))
        // Neither the update gate's button nor the main screen shows, so the inactive text stands
        // alone.
        assertFalse(texts.contains("Go to Play Store"))
        assertFalse(texts.contains("Welcome to Sample County"))
    }

    @Test
    fun launchPopupsShowOnceBeforeTheMainScreen() {
        val harness = StartHarness(content("popups-launch"))
        harness.launch()
        // "1/2" is the page counter of the first of two launch popups.
        assertTrue(harness.visibleTexts().toString(), harness.visibleTexts().containsAll(listOf("Welcome", "1/2")))
        assertFalse(harness.visibleTexts().contains("Welcome to Sample County"))
        harness.tap("Next")
        assertTrue(harness.visibleTexts().containsAll(listOf("Stay informed", "2/2")))
        // The last page's button closes the popups, and the main screen follows.
        harness.tap("Get Started")
        assertTrue(harness.visibleTexts().toString(), harness.visibleTexts().contains("Welcome to Sample County"))

        // Same content again, with no folder given: a show-once popup must not return.
        relaunch(harness)
        assertTrue(harness.visibleTexts().toString(), harness.visibleTexts().contains("Welcome to Sample County"))
        // contains compares whole texts, so "Welcome to Sample County" on the main screen does not
        // match "Welcome"; only the popup's own title would.
        assertFalse(harness.visibleTexts().contains("Welcome"))
    }

    @Test
    fun onboardingPagesComeBeforeAFeatureTheFirstTimeOnly() {
        val harness = StartHarness(content("popups-features"))
        harness.launch()
        harness.tap("Blood Pressure")
        // On the first open, the onboarding container is pushed in place of the feature's screen.
        assertTrue(topScreen() is OnboardingPopupContainer)
        assertTrue(harness.visibleTexts().toString(), harness.visibleTexts().containsAll(listOf("Track your blood pressure", "1/2")))
        harness.tap("Next")
        // Start on the second page ends the onboarding and opens the feature itself.
        harness.tap("Start")
        assertTrue(harness.visibleTexts().toString(), harness.visibleTexts().contains("Enter your blood pressure (mmHg)"))
        assertFalse(harness.visibleTexts().contains("Not medical advice"))

        // Back returns to the main screen, so the feature can be opened a second time.
        harness.back()
        harness.tap("Blood Pressure")
        // The second open skips the onboarding and shows the feature's screen directly.
        assertTrue(topScreen() is BloodPressureFragment)
        assertTrue(harness.visibleTexts().contains("Enter your blood pressure (mmHg)"))
        // the onboarding feed was fetched once, by its type's path
        assertEquals(1, StandInServer.sharedLog().count { it.startsWith("GET cdn.onboarding.example/apps/APP_ID/public/int_bloodPressureCalcOnboardingPopups.json -> 200") })
    }

    @Test
    fun theAdFeedShowsItsAdAndATapRunsItsFeature() {
        val harness = StartHarness(content("popups-features"))
        val activity = harness.launch()
        val card = activity.findViewById<View>(R.id.ad_card)
        val flipper = activity.findViewById<ViewFlipper>(R.id.ad_flipper)
        // Shown and laid out with a height; the flipper holds one child, the single ad of this
        // content's feed.
        assertTrue(card.isShown)
        assertTrue(card.height > 0)
        assertEquals(1, flipper.childCount)
        assertTrue(harness.visibleTexts().contains("Welcome to Sample County"))

        // performClick does not settle by itself, so settle follows before the new screen is
        // checked.
        flipper.currentView.performClick()
        harness.settle()
        assertTrue(topScreen() is PageFragment)
        assertTrue(harness.visibleTexts().toString(), harness.visibleTexts().contains("County Fair"))
    }

    @Test
    fun aPagesDetailButtonRunsItsFeature() {
        val harness = StartHarness(content("popups-features"))
        harness.launch()
        // "About Us" opens a page whose detail button reads "Call the Office".
        harness.tap("About Us")
        harness.tap("Call the Office")
        // the "call" feature asks before it dials
        assertTrue(harness.visibleTexts().toString(), harness.visibleTexts().containsAll(listOf("Call 5551234567?", "Call", "Cancel")))
    }

    @Test
    fun onboardingIsDueByTypeOrByListUntilDismissedForGoodAndATemporaryDismissalSkipsItOnce() {
        val harness = StartHarness(content("popups-features"))
        val activity = harness.launch()
        // The manifest is loaded by the time launch has settled, hence the !!.
        val manifest = activity.manifest!!
        val runner = ManifestActionRunner.getInstance()
        // bp is the manifest's feature keyed "bp"; the checks below show that it opens a
        // BloodPressureFragment.
        val bp = manifest.features["bp"]!!
        fun screen(feature: FeatureObject) = runner.getFragmentFromFeature(feature, manifest, true)

        // a type with an onboarding feed; another type without listed popups opens at once
        assertTrue(screen(bp) is OnboardingPopupContainer)
        assertTrue(screen(manifest.features["about"]!!) is PageFragment)
        // popups listed by the feature are taken from the manifest's popups (unknown keys left out)
        val listed = screen(manifest.features["about"]!!.copy(onboardingPopups = listOf("aboutIntro", "noSuchPopup")))!!
        assertTrue(listed is OnboardingPopupContainer)
        @Suppress("UNCHECKED_CAST")
        assertEquals(listOf("About this app"), ((listed.requireArguments().getSerializable("args") as OCVArgs).get("popups") as List<PopupObject>).map { it.popupTitle })

        // a temporary dismissal skips the pages once
        TransactionCoordinator.getInstance().cache("OnboardingPopupTemp", "bloodPressure", true)
        assertTrue(screen(bp) is BloodPressureFragment)
        // The temporary flag covers one open only, so the very next call shows the pages again.
        assertTrue(screen(bp) is OnboardingPopupContainer)
        // dismissed for good
        TransactionCoordinator.getInstance().cache("OnboardingPopup", "bloodPressure", true)
        // Under the permanent key the feature opens directly.
        assertTrue(screen(bp) is BloodPressureFragment)
    }

    @Test
    fun theServersGatesComeFirstAndLaunchPopupsShowAsTheManifestSays() {
        // forced update before app inactive before launch popups
        val harness = StartHarness(contentWith("popups-launch") { it.put("showForcedUpdatePopup", true).put("appInactive", true) })
        harness.launch()
        assertTrue(harness.visibleTexts().toString(), harness.visibleTexts().contains("Go to Play Store"))
        // With app inactive alone, its text replaces the app and the launch popups do not show.
        relaunch(harness, contentWith("popups-launch") { it.put("appInactive", true) })
        assertTrue(harness.visibleTexts().toString(), harness.visibleTexts().contains("App Inactive"))
        assertFalse(harness.visibleTexts().contains("Welcome"))

        // launch popups that are not shown once come back on the next start
        val everyStart = contentWith("popups-launch") { m ->
            val popups = m.getJSONArray("launchPopups")
            // Every launch popup of the copy is marked as not show-once.
            for (i in 0 until popups.length()) popups.getJSONObject(i).put("popupShowOnce", false)
        }
        relaunch(harness, everyStart)
        harness.tap("Next")
        harness.tap("Get Started")
        assertTrue(harness.visibleTexts().contains("Welcome to Sample County"))
        relaunch(harness)
        // Same content again: after being completed, the popups return on the next start.
        assertTrue(harness.visibleTexts().toString(), harness.visibleTexts().contains("Welcome"))

        // a "normal" launch popup is a dialog over the main screen; accepted, a show-once one stays away
        val normal = contentWith("popups-launch") {
            // Replaces the list with one popup of type normal, marked show once.
            it.put("launchPopups", JSONArray().put(JSONObject().put("popupType", "normal").put("popupShowOnce", true)
                .put("popupTitle", "Terms").put("popupDesc", "Please accept the terms of use.").put("popupDismissText", "I Accept")))
        }
        relaunch(harness, normal)
        // The main screen and the dialog are visible together, the dialog over the screen.
        assertTrue(harness.visibleTexts().toString(), harness.visibleTexts().containsAll(listOf("Welcome to Sample County", "Terms", "I Accept")))
        harness.tap("I Accept")
        assertFalse(harness.visibleTexts().contains("Terms"))
        // Relaunched on the same content, the accepted show-once dialog stays away.
        relaunch(harness)
        assertTrue(harness.visibleTexts().contains("Welcome to Sample County"))
        assertFalse(harness.visibleTexts().toString(), harness.visibleTexts().contains("Terms"))

        // an empty list of launch popups leaves the main screen alone
        relaunch(harness, contentWith("popups-launch") { it.put("launchPopups", JSONArray()) })
        assertTrue(harness.visibleTexts().toString(), harness.visibleTexts().contains("Welcome to Sample County"))
    }
}
