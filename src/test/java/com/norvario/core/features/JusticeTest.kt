package com.norvario.core.features

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.norvario.core.R
import com.norvario.core.StartHarness
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.features.vendor_scanner.VendorItem
import com.norvario.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.file.Files
import java.util.Vector

/**
 * The justice, booth and scanner jobs from the start (stubs/content/justice): the VINE inmate search, its detail and
 * notification registration, the QR readers, the vendor scanner and the booth tracker. A camera's permission is
 * allowed and its codes read as the start command does (steps allow and scan).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class JusticeTest {

    @Before
    fun freshInstall() = StartHarness.newProcess(freshInstall = true)

    private fun start() = StartHarness(File("stubs/content/justice").absoluteFile).apply { launch(); settleUntilShown("Inmate Search") }

    private fun StartHarness.shows(vararg texts: String) = texts.forEach { assertTrue("$it: ${visibleTexts()}", it in visibleTexts()) }

    /** The inmates' names in the list, top down (names are upper case with a comma). */
    private fun StartHarness.names() = visibleTexts().filter { ", " in it && it == it.uppercase() && !it.startsWith("STATUS") }

    private fun StartHarness.started(): Intent =
        generateSequence { shadowOf(activity.application).nextStartedActivity }.last { !it.action.orEmpty().contains("REQUEST_PERMISSIONS") }

    private fun served(line: String) = StandInServer.sharedLog().count { it == line }

    @Test
    fun inmateSearchSortsPagesSearchesAndLinksToRegistration() {
        val app = start()
        app.tap("Inmate Search")
        assertEquals(listOf("CARTER, BEN", "DOE, JOHN"), app.names().take(2))
        // the next page loads as the list nears its end
        val list = app.activity.findViewById<RecyclerView>(R.id.inmates_list)
        list.scrollToPosition(20)
        app.settle()
        assertEquals(30, list.adapter!!.itemCount)
        // the sort spinner's Z-A (its dropdown list is picked by position)
        app.activity.findViewById<android.widget.Spinner>(R.id.spinner_sorting).setSelection(4)
        app.settle()
        assertEquals("ZANE, XENA", app.names().first())
        app.type("doe")
        app.enter()
        assertEquals(listOf("DOE, JOHN", "DOE, JANE"), app.names())
        // a search without matches lists none
        app.activity.findViewById<EditText>(R.id.inmate_search).setText("zzzz")
        app.enter()
        assertEquals(emptyList<String>(), app.names())
        // an empty search brings the whole list back
        app.activity.findViewById<EditText>(R.id.inmate_search).setText("")
        app.enter()
        assertEquals("ZANE, XENA", app.names().first())
        app.tap("Manage Notifications")
        assertEquals("https://vinelink.vineapps.com/search/person/registration", app.started().dataString)
    }

    @Test
    fun inmateDetailShowsChargesAndRegistersNotificationsOfInmatesInCustody() {
        val app = start()
        app.tap("Inmate Search")
        app.type("evans")
        app.enter()
        app.tap("EVANS, CARL")
        app.tap("Notify Me of Status Change")
        app.shows("Notifications Unavailable")
        app.back()
        app.back()
        app.activity.findViewById<EditText>(R.id.inmate_search).setText("")
        app.type("doe john")
        app.enter()
        app.tap("DOE, JOHN")
        val web = app.activity.findViewById<WebView>(R.id.inmate_detail)
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("<b>BURGLARY</b>: Burglary, third degree"))
        app.tap("Notify Me of Status Change")
        app.shows("DOE, JOHN", "English")
        app.tap("Submit")
        assertTrue(app.visibleTexts().any { it.contains("You must select at least one notification type!") })
        app.back()
        app.tap("Email")
        app.fill("Email address", "kin@mail.example")
        app.tap("Submit")
        assertEquals("Registration Success", app.newToast())
        assertEquals(1, served("POST vine.prod3.provider.example/register/vine003 -> 200"))
    }

    @Test
    fun qrReaderOpensAScannedLinkInTheApp() {
        val app = start()
        app.tap("QR Reader")
        app.allow()
        // a WebView under Robolectric never finishes loading, so the app's loader stays on: the step settles by time
        app.timeoutMillis = 5_000
        app.scan("https://www.samplecounty.example/jail")
        assertEquals("https://www.samplecounty.example/jail", shadowOf(app.activity.findViewById<WebView>(R.id.webview_frag_web)).lastLoadedUrl)
        // the "external" reader hands a scanned address without its scheme to the browser
        app.back()
        app.timeoutMillis = 30_000
        app.tap("QR Browser")
        app.scan("www.samplecounty.example/court")
        assertEquals("android.intent.action.VIEW http://www.samplecounty.example/court", app.started().let { "${it.action} ${it.dataString}" })
    }

    @Test
    fun jailRosterOpensAnInmatesDetailAndPagesRoundTheRoster() {
        val app = start()
        app.tap("Jail Roster")
        app.tap("ARNOLD, BETH")
        fun detail() = shadowOf(app.activity.findViewById<WebView>(R.id.inmate_detail)).lastLoadDataWithBaseURL.data
        assertEquals("<p>Charge: Failure to appear</p><p>Bond: $500</p>", detail())
        // before the first inmate comes the last, after the last the first
        app.tap("Previous")
        app.shows("DUNN, ERIC")
        assertTrue(detail().contains("Driving with a suspended license"))
        app.tap("Next")
        app.shows("ARNOLD, BETH")
    }

    @Test
    fun vendorScannerAddsVendorsByHandAndByCodeAndKeepsThem() {
        val app = start()
        app.tap("Vendor Scanner")
        app.tap("Start")
        app.tap("Add Manually")
        app.tap("Save")
        app.shows("Add Vendor")
        app.fill("Name", "Acme Radios")
        app.fill("Phone", "5550100200")
        app.tap("Save")
        app.tap("Scan Code")
        app.allow()
        app.tap("Scan Code")
        app.scan("no vendor")
        assertEquals("Invalid Code", app.newToast())
        app.scan("""{"name":"Bright Lights","jobTitle":"Sales","county":"Kent","workPhone":"5550100300","workEmail":"sales@bright.example"}""")
        app.shows("A", "Acme Radios", "Phone: 5550100200", "B", "Bright Lights", "Address: Kent county")
        assertEquals(2, TransactionCoordinator.getInstance().load<Vector<VendorItem>>("Vendor Scanner", "Vendors")!!.size)
    }

    @Test
    fun boothTrackerVerifiesTheProfileScansBoothsAndSubmitsVisits() {
        val app = start()
        app.tap("Booth Tracker")
        app.tap("Next")
        app.tap("Start")
        // the tracker's loader stays on behind the profile dialog until the profile is saved: these steps settle by time
        app.timeoutMillis = 3_000
        listOf("Name" to "Pat Lee", "Job Title" to "Deputy", "County" to "Kent", "Work Phone" to "5550100400", "Work Email" to "pat@kent.example")
            .forEach { (field, text) -> app.fill(field, text) }
        app.tap("Tap to scan your verification code")
        app.allow()
        app.tap("Tap to scan your verification code")
        app.scan("SHERIFF2")
        assertEquals("Invalid Code", app.newToast())
        app.scan("SHERIFF1")
        app.shows("Verified")
        app.timeoutMillis = 30_000
        app.tap("Save")
        app.shows("0 of 6 booths visited", "Body Camera Systems")
        // the empty list's label is hidden under the listed booths
        assertTrue(app.visibleTexts().toString(), "No booths found" !in app.visibleTexts())
        app.tap("Body Camera Systems")
        app.tap("Scan Booth Code")
        app.scan("A1_0000")
        assertEquals("Invalid Code", app.newToast())
        app.scan("A1_7731")
        app.shows("Body Camera Systems scanned!")
        app.tap("Dismiss")
        app.shows("1 of 6 booths visited")
        app.tap("Submit Visited Booths")
        // the dialog's header and its confirm button both read "Submit": the button is tapped
        app.tap("Submit")
        app.settleUntilShown("Submission Successful")
        assertEquals(1, served("POST sheets.api.example/prod/append -> 200"))
        val row = File(System.getProperty("standin.data", "target/standin/data"), "sheets/boothVisits2026.jsonl").readLines().last()
        assertTrue(row, row.contains("\"A1\":true") && row.contains("\"name\":\"Pat Lee\""))
    }

    @Test
    fun boothTrackerGoesOnWhenItsBoothsFailAndSaysWhenItsFeedFails() {
        val content = Files.createTempDirectory("justice").toFile()
        File("stubs/content/justice").copyRecursively(content)
        File(content, "apps/sampleapp/public/booths.json").delete()
        val app = StartHarness(content).apply { launch(); settleUntilShown("Inmate Search") }
        app.tap("Booth Tracker")
        app.tap("Next")
        // without its booth list the tracker still asks for the profile (its loader stays on behind it)
        app.timeoutMillis = 3_000
        app.tap("Start")
        app.shows("Tap to scan your verification code")
        app.timeoutMillis = 30_000
        File(content, "apps/sampleapp/public/booth_tracker.json").delete()
        app.back()
        app.back()
        app.tap("Booth Tracker")
        assertEquals("No content", app.newToast())
        assertEquals(View.GONE, app.activity.findViewById<View>(R.id.loading_overlay).visibility)
    }
}
