package com.norvario.core.features.settings

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norvario.core.R
import com.norvario.core.StartHarness
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.error.OCVLog
import com.norvario.core.features.weather.TemperatureUnits
import com.norvario.core.manifest.ManifestParser
import com.norvario.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
 * and the "theSheriffApp" vertical): the rows of Settings, developer mode and the feedback form, against the
 * stand-in PIN, developer and feedback services; the favourites picker and its widget.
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
        // the vertical's row, taken up again by the list for its first row (as when scrolled), shows that row's title
        val list = harness.activity.findViewById<RecyclerView>(R.id.settings_list)
        val row = (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }
            .single { it.itemView.findViewById<View>(R.id.settings_container).contentDescription == "Built by The Sheriff App.com" }
        list.adapter!!.bindViewHolder(row, 0)
        assertEquals("Notification Settings", row.itemView.findViewById<TextView>(R.id.settings_title)?.takeIf { it.isShown }?.text?.toString())

        // developer mode: a long press on the version shows its rows; its login refuses a wrong password
        // (the developer service checks developers.json) and opens the index with the right one
        harness.scroll("5.15.4")
        harness.hold("5.15.4")
        assertEquals("You are now a developer! Yay!", harness.newToast())
        harness.scroll("Feature Version Submission")
        shows("Last Session Log", "Push Token", "Feature Version Submission")
        val before = StandInServer.sharedLog().size
        for (password in listOf("wrong1", "builder42")) {
            harness.scroll("Developer Mode")
            harness.tap("Developer Mode")
            harness.tap("Email")
            harness.type("dev@appvendor.example")
            harness.tap("Password")
            harness.type(password)
            harness.tap("Log In")
            if (password == "wrong1") shows("Login failed")
            else harness.tap("Index").also { shows("events | type page", "help | type page") }
            harness.back()
        }
        assertEquals(listOf("401", "200"), served(before).filter { "developer/login" in it }.map { it.substringAfter("-> ") })
        harness.back()
        harness.back()
        harness.tap("Settings")

        // Spanish: the main screen is drawn again in the language picked, every translated feature (not only the first)
        harness.scroll("Language Settings")
        harness.tap("Language Settings")
        harness.tap("Español")
        harness.settleUntilShown("Noticias")
        shows("Noticias", "Eventos", "Ajustes", "Bienvenidos al Condado de Muestra", "Elija sus funciones favoritas")
    }

    @Test
    fun favouritesArePickedKeptAcrossARestartAndShownByTheWidget() {
        harness.launch()
        harness.tap("Choose your favourite features")
        listOf("News", "Weather", "Events", "News").forEach { harness.tap(it) }
        harness.back()
        // a new start: the widget shows the kept choice, in the order picked, and its edit button unpicks one
        harness.controller.pause().stop().destroy()
        ManifestParser.getInstance().appManifest = null
        harness.launch()
        // the stopped session's log is kept as the last one (developer mode's Last Session Log)
        assertFalse(OCVLog.getLastSessionLog(harness.activity).contains("No Log"))
        harness.settleUntilShown("Edit Favorites")
        val widget = { harness.visibleTexts().dropWhile { it != "Welcome to Sample County" }.drop(1).takeWhile { it != "Edit Favorites" } }
        assertEquals(listOf("[Weather]", "Weather", "[Events]", "Events"), widget())
        harness.tap("Edit Favorites")
        harness.tap("Weather")
        harness.back()
        assertEquals(listOf("[Events]", "Events"), widget())
        assertEquals(listOf("events"), TransactionCoordinator.getInstance().load<List<String>>("Favorites", harness.activity.manifestKey))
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
