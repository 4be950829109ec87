package com.norvario.core.features.settings

import com.norvario.core.StartHarness
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.features.weather.TemperatureUnits
import com.norvario.core.manifest.ManifestParser
import com.norvario.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Settings and favourites from the start (stubs/content/settings: a weather feature, a favourites widget, two
 * languages, a PIN-protected feature with biometrics, a settings extra feature, the hidden "settingsIconFeature"
 * and the "theSheriffApp" vertical): the rows of Settings and the feedback form, against the stand-in PIN and
 * feedback services.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SettingsTest {

    private val harness = StartHarness(File("stubs/content/settings").absoluteFile)

    /** A fresh install: the app's singletons outlive a test in this JVM (see LoginTest). */
    @Before
    fun freshInstall() {
        ManifestParser.getInstance().appManifest = null
        val cache = try { TransactionCoordinator.getInstance().activity.filesDir } catch (e: NullPointerException) { null }
        cache?.listFiles()?.forEach { it.delete() }
    }

    private fun shows(vararg texts: String) {
        val shown = harness.visibleTexts()
        texts.forEach { text -> assertTrue("'$text' in $shown", shown.any { it.contains(text) }) }
    }

    private fun served(from: Int) = StandInServer.sharedLog().drop(from)

    @Test
    fun settingsRowsKeepTheirChoicesAndOpenWhereTheySay() {
        harness.launch()
        harness.tap("Settings")
        shows("Weather Settings", "Accessibility Settings", "Biometric Settings", "Language Settings")

        harness.tap("Weather Settings")
        harness.tap("Celsius")
        harness.back()
        assertEquals(TemperatureUnits.CELSIUS, TransactionCoordinator.getInstance().load<TemperatureUnits>("Weather", "Temperature"))

        harness.tap("Accessibility Settings")
        harness.tap("Widget Auto-Scroll")
        assertEquals(false, TransactionCoordinator.getInstance().load<Boolean>("widgetAutoscroll", "accessibility"))
        harness.back()

        // the hidden page: seven quick taps on the app icon, then its PIN (a wrong one first)
        harness.tap("Norvario", 7)
        harness.type("1111")
        harness.tap("Go")
        assertEquals("Access Denied: Incorrect Password", harness.newToast())
        harness.tap("Cancel")
        harness.tap("Norvario", 7)
        harness.type("7391")
        harness.tap("Go")
        shows("Staff Notices")
        harness.back()

        harness.scroll("Built by The Sheriff App.com")
        harness.tap("Built by The Sheriff App.com")
        shows("Agency Alpha.example", "Agency Bravo.example", "Agency Golf.example")
        harness.back()


        // Spanish: the main screen is drawn again in the language picked
        harness.scroll("Language Settings")
        harness.tap("Language Settings")
        harness.tap("Español")
        harness.settleUntilShown("Noticias")
        shows("Noticias", "Bienvenidos al Condado de Muestra", "Elija sus funciones favoritas")
    }

    @Test
    fun feedbackIsSentAndKept() {
        harness.launch()
        harness.tap("Settings")
        harness.scroll("Send App Diagnostic Report")
        harness.tap("Send App Diagnostic Report")
        harness.tap("Submit")
        assertEquals("Email is required to submit feedback", harness.newToast())

        // with no message the service refuses it, and the form stays
        val before = StandInServer.sharedLog().size
        harness.type("ann@county.example")
        harness.tap("Submit")
        assertEquals(listOf("POST api.myocv.com/apps/feedback -> 400"), served(before).filter { "feedback" in it })
        shows("Submit")

        harness.tap("Describe the issue")
        harness.type("The map page does not load")
        harness.tap("Submit")
        assertEquals("Feedback successfully submitted", harness.newToast())
        shows("Send App Diagnostic Report")
        val kept = File(System.getProperty("standin.data", "target/standin/data"), "feedback/sampleapp.jsonl").readLines().last()
        assertTrue(kept, "\"formFields[Feedback]\":\"The map page does not load\"" in kept && "ann@county.example" in kept)
    }
}
