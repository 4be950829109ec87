/*
 * Exercises the weather screen and widgets, tag-along sessions and the asset tracker end to end
 * under Robolectric. Each test launches a StartHarness on a named content folder and waits until
 * Weather is shown. Setup first clears the parsed manifest and the files left by the previous
 * test, because both outlive a test in this process. Requests are read back from StandInServer's
 * shared log, and intents, dialogs and web views are found through the activity and its windows.
 */
package com.norvario.core.features

import android.content.Intent
import android.content.pm.PackageManager
import android.webkit.WebView
import com.norvario.core.StartHarness
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.manifest.ManifestParser
import com.norvario.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Weather (screen, widgets, nav bar view), tag-along and the asset tracker from the start, with
 * stubs/content/weather: the stand-in weather API answers the forecasts of the place nearest to
 * the location sent, the sessions API keeps the trips and pins.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class WeatherTagAlongAssetsTest {

    /** A fresh install each test (the app's singletons outlive a test in this JVM). */
    @Before
    fun freshInstall() {
        // Clearing the parsed manifest makes the next launch read this test's content folder
        // again.
        ManifestParser.getInstance().appManifest = null
        // Before the first launch there is no activity to ask, so the NullPointerException is
        // caught and nothing is deleted.
        val cache = try { TransactionCoordinator.getInstance().activity.filesDir } catch (e: NullPointerException) { null }
        // Deletes everything under filesDir, so nothing written by an earlier test is read back.
        cache?.listFiles()?.forEach { it.deleteRecursively() }
        // the last test's dialog belongs to its activity's window
        OCVDialog.currentDialog = null
    }

    /**
     * The content argument chooses which folder under the stubs content directory the app starts
     * from.
     */
    private fun start(content: String) = StartHarness(File("stubs/content/$content").absoluteFile).apply {
        launch()
        settleUntilShown("Weather")
    }

    private fun StartHarness.shows(vararg texts: String) {
        screenshot(File("target/weather-test/last.png"))
        val shown = visibleTexts()
        texts.forEach { assertTrue("'$it' not in $shown", shown.any { s -> s.contains(it) }) }
    }

    private fun StartHarness.started(): List<Intent> = generateSequence { shadowOf(activity).nextStartedActivity }
        .filter { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }.toList()

    @Test
    fun weatherWidgetsNavBarAndScreenShowTheForecastOfTheAppsPlaceInTheChosenUnits() {
        val harness = start("weather")
        // the daily widget (average of today), the nav bar's view (this hour), both for Riverton
        harness.shows("Riverton, AL", "68°", "72°F")

        harness.tap("Weather")
        harness.shows("Riverton, AL ▼", "Partly Cloudy", "Feels like 74°F", "Current", "Hourly", "Daily", "Afternoon Thunderstorms")
        // alerts: the two that have not expired
        harness.tap("Weather alerts")
        harness.shows("Severe Thunderstorm Watch")
        // The expired advisory is filtered out of the alerts list.
        assertFalse(harness.visibleTexts().any { it.contains("Wind Advisory") })
        harness.tap("Severe Thunderstorm Watch")
        harness.shows("Severity: Watch")
        // The alert dialog is dismissed directly, so its window cannot cover the later taps.
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }

        // the radar page of the same place
        harness.tap("Radar")
        // The radar web view's URL carries the place's latitude. On failure, the message prints
        // the server log.
        assertTrue(StandInServer.sharedLog().toString(), harness.webViewUrls().any { it.contains("latitude=34.73") })
        harness.back()

        // Celsius in the weather settings: the screen and the widgets show it
        harness.tap("Settings")
        harness.tap("Celsius")
        harness.back()
        // In Celsius, 74°F becomes 23°C, since (74 − 32) × 5 / 9 = 23.3 is shown as 23.
        harness.shows("Feels like 23°C")
    }

    @Test
    fun theSamplesWeatherOpens() {
        val harness = start("sample")
        harness.tap("Weather")
        harness.shows("Sample City ▼", "Sunny", "Feels like 77°F")
    }

    @Test
    fun tagAlongDropsAPinAtEachFixAndEndsTheSessionOnLeaving() {
        val harness = start("weather")
        // This fix comes before the session starts, so it gets no pin; only the two later fixes
        // are listed.
        harness.location(34.73, -86.59)
        harness.tap("Tag Along")
        harness.tap("Start a Session")
        harness.location(34.75, -86.57)
        harness.location(34.77, -86.55)
        // one pin a fix (newest first) with the battery's charge
        assertEquals(listOf("34.770000", "80% Battery", "34.750000", "80% Battery"),
            harness.visibleTexts().filter { it.startsWith("34.") || it.endsWith("% Battery") })
        // The session id is the text between the label and the first space, and it is needed to
        // match the server log lines.
        val id = harness.visibleTexts().first { it.startsWith("Session ID: ") }.substringAfter("Session ID: ").substringBefore(" ")
        harness.back()
        // the sessions API got each pin and the end
        val log = StandInServer.sharedLog()
        // There must be exactly two point uploads, one for each pinned fix, sent under this
        // session's id.
        assertEquals(2, log.count { it == "POST tagalong.api.appvendor.example/prod/session/$id/points -> 200" })
        assertTrue(log.contains("POST tagalong.api.appvendor.example/prod/session/$id/close -> 200"))
        // kept for a later start of the app
        harness.controller.pause().stop().destroy()
        harness.launch()
        harness.settleUntilShown("Weather")
        harness.tap("Tag Along")
        harness.tap("View Your Previous Sessions")
        harness.shows("Session ID: $id")
    }

    @Test
    fun assetTrackerAddsEditsSharesAndDeletesAssetsButNoneWithoutAName() {
        val harness = start("weather")
        harness.tap("Asset Tracker")
        harness.tap("Start")
        harness.shows("No assets yet. Tap + to add one.")

        harness.tap("Add asset.")
        harness.tap("Save")
        // Saving with no name is refused, and the Add Asset dialog stays open.
        harness.shows("Add Asset")
        harness.typeInTop("Laptop")
        harness.tap("Save")
        harness.shows("Laptop")

        harness.tap("Laptop")
        harness.tap("Edit Asset")
        // typeInTop appends, so the edited name becomes "Laptop Pro".
        harness.typeInTop(" Pro")
        harness.tap("Save")
        harness.shows("Laptop Pro")

        harness.tap("Share")
        harness.tap("Laptop Pro")
        harness.tap("Share Selected Assets")
        // Sharing the selected assets starts a single intent whose type is a zip.
        assertEquals("application/zip", harness.started().single().type)
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }

        harness.tap("Laptop Pro")
        harness.tap("Delete Asset")
        harness.tap("Yes")
        harness.shows("No assets yet. Tap + to add one.")
    }

    /** Types into the first text field of the top window (the dialog), as the user would. */
    private fun StartHarness.typeInTop(text: String) {
        // A depth-first walk that returns the first EditText found, so the topmost field in the
        // tree gets the text.
        fun field(v: android.view.View): android.widget.EditText? = when (v) {
            is android.widget.EditText -> v
            is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { field(v.getChildAt(it)) }
            else -> null
        }
        // append keeps any existing text, and settle lets the screen react before the next step.
        field(windows().last())!!.append(text)
        settle()
    }

    private fun StartHarness.webViewUrls(): List<String> {
        fun all(v: android.view.View): List<WebView> = when (v) {
            is WebView -> listOf(v)
            is android.view.ViewGroup -> (0 until v.childCount).flatMap { all(v.getChildAt(it)) }
            else -> emptyList()
        }
        // Collects the web views in every window and keeps the last URL each one loaded, skipping
        // those that loaded nothing.
        return windows().flatMap { all(it) }.mapNotNull { shadowOf(it).lastLoadedUrl }
    }
}
