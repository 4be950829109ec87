package com.norvario.core.features

import android.content.Intent
import com.norvario.core.StartHarness
import com.norvario.standin.StandInServer
import org.junit.Assert.assertEquals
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
 * Forms and surveys from the start with the stubs/content/forms content, as a user taps them: a form checked
 * (a required field, a malformed email), submitted and remembered, a page's title passed to its form through its
 * detail button, the submission-ID and ticket paths, the quiz's
 * marks and result, the wellness check's rating; the dose calculator and blood pressure (kept across a new start),
 * Narcan help's report form, the event log, the equipment tracker (an asset added through its drop-down menus,
 * edited and deleted), the QR profile scanner and the water bill calculator.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class FormsTest {

    private lateinit var harness: StartHarness

    private fun texts() = harness.visibleTexts()
    private fun shows(vararg expected: String) = assertTrue(texts().toString(), texts().containsAll(expected.toList()))
    private fun posted(path: String) = StandInServer.sharedLog().count { it.startsWith("POST $path") }

    // each test is a new start of the app's process (the coordinators keep the first activity)
    @Before
    fun start() {
        StartHarness.newProcess()
        harness = StartHarness(File("stubs/content/forms").absoluteFile)
        harness.launch()
        harness.settleUntilShown("Report a Concern")
    }

    // the app closed and started again in a new process; what it wrote to its files stays
    private fun restart() {
        harness.controller.pause().stop().destroy()
        StartHarness.newProcess()
        harness.launch()
        harness.settleUntilShown("Report a Concern")
    }

    @Test
    fun formsAreCheckedSubmittedAndRemembered() {
        val submit = "api.formhost.example/forms/submit/sampleapp/concern"
        harness.tap("Report a Concern")
        harness.scrollTo("Submit")
        harness.tap("Submit")
        // a required field left empty: nothing is sent
        assertEquals(0, posted(submit))
        harness.fill("Your Name", "Ann Lee")
        harness.fill("Email", "ann@")
        harness.fill("Nearest Address", "4 Oak Rd")
        harness.scrollTo("Submit")
        harness.tap("Submit")
        assertEquals("Form Submission Unsuccessful", harness.newToast())
        harness.fill("Email", "example.com")
        harness.tap("Road damage")
        harness.tap("Street light out")
        harness.scrollTo("Submit")
        harness.tap("Submit")
        assertEquals("Form Submitted Successfully", harness.newToast())
        assertEquals(2, posted(submit))
        // the saved user info fills the form the next time
        harness.tap("Report a Concern")
        shows("Ann Lee", "ann@example.com")
        // a saved answer with an & in it comes back whole
        harness.fill("Your Name", " & Ed")
        harness.fill("Nearest Address", "4 Oak Rd")
        harness.tap("Road damage")
        harness.scrollTo("Submit")
        harness.tap("Submit")
        assertEquals("Form Submitted Successfully", harness.newToast())
        harness.tap("Report a Concern")
        shows("Ann Lee & Ed", "ann@example.com")
        harness.back()

        harness.tap("Burn Permit")
        harness.fill("Your Name", "Ed Fox")
        harness.fill("Burn Address", "1 Elm St")
        harness.tap("Submit")
        assertTrue(texts().toString(), texts().any { it.matches(Regex("(?s)Your Burn Permit was received\\.\\s+Your ID is: PERMIT-\\d+")) })
        harness.tap("Close")

        harness.tap("Service Ticket")
        harness.fill("Your Name", "Bo Diaz")
        harness.fill("Issue", "Broken valve on 5th")
        harness.tap("Submit")
        assertTrue(harness.newToast()!!.matches(Regex("Ticket #\\d+ opened")))
    }

    @Test
    fun aGoogleFormIsSentToItsSheetAndSaysWhenItCannotBe() {
        harness.tap("Volunteer Sign-Up")
        harness.fill("Full Name", "Jo Park")
        harness.tap("Submit")
        assertEquals("Form Submitted Successfully", harness.newToast())
        // a sheet link without its /edit part: the form says so and can be sent again
        val content = Files.createTempDirectory("forms").toFile()
        File("stubs/content/forms").copyRecursively(content)
        File(content, "apps/sampleapp/public/googleform_volunteer.json").writeText(
            """{"data": {"url": "https://cdn.appvendor.example/apps/sampleapp/public/form_volunteer.json", "sheetID": "https://docs.google.com/spreadsheets/d/1VolunteerSheet"}}""")
        StandInServer.shared(content)
        harness.tap("Volunteer Sign-Up")
        harness.fill("Full Name", "Jo Park")
        harness.tap("Submit")
        assertEquals("Form Submission Unsuccessful", harness.newToast())
        shows("Submit")
    }

    @Test
    fun aPageTitlePassedToItsFormReachesTheSubmission() {
        val submit = "api.formhost.example/forms/submit/sampleapp/concern"
        val before = posted(submit)
        harness.tap("Road Work")
        harness.tap("Report a Pothole")
        harness.fill("Your Name", "Ann Lee")
        harness.fill("Email", "ann@example.com")
        // every row of the long second section is laid out: its required fourth row, left empty, stops the submit
        harness.scrollTo("Submit")
        harness.tap("Submit")
        assertEquals(before, posted(submit))
        harness.fill("Nearest Address", "12 Main St")
        harness.scrollTo("Submit")
        harness.tap("Submit")
        assertEquals("Form Submitted Successfully", harness.newToast())
        val kept = File(System.getProperty("standin.data", "target/standin/data"), "forms/sampleapp/concern.jsonl").readLines().last()
        assertTrue(kept, kept.contains("\"details\":\"Pothole on Main Street\"") && kept.contains("\"where\":\"12 Main St\""))
    }

    @Test
    fun quizMarksAnswersAndWellnessCheckRates() {
        harness.tap("Safety Quiz")
        harness.tap("Once a month")
        harness.tap("Submit")
        shows("Right: test alarms every month.")
        harness.tap("Next")
        harness.tap("One quart")
        harness.tap("Submit")
        harness.tap("Next")
        harness.tap("Flashlight")
        harness.tap("First aid kit")
        harness.tap("Submit")
        harness.tap("Next")
        shows("Quiz Complete", "2 of 3 correct")
        harness.tap("Done")

        harness.tap("Wellness Check")
        harness.tap("Complete Wellness Check")
        harness.tap("Fever")
        harness.tap("Continue")
        harness.tap("Yes")
        harness.tap("Continue")
        assertTrue(texts().toString(), texts().any { it.contains("health care provider") })
    }

    @Test
    fun doseCalculatorAndBloodPressureReadings() {
        harness.tap("Dose Calculator")
        harness.tap("Start")
        // no weight typed yet: every dose is nought
        shows("Patient weight for calculations: 0.0 kgs or 0.0 lbs", "0.0 mg")
        harness.tap("Kgs")
        harness.type("20")
        // 0.01 and 15 mg a kilogram; naloxone's 0.1 mg a kilogram is capped at its 2 mg
        shows("Patient weight for calculations: 20.0 kgs or 44.09 lbs", "0.2 mg", "300.0 mg", "2.0 mg")
        harness.tap("Lbs")
        shows("Patient weight for calculations: 9.07 kgs or 20.0 lbs", "0.09 mg", "136.05 mg")
        harness.back()

        harness.tap("Blood Pressure")
        harness.tap("Next")
        harness.tap("Start")
        harness.tap("Add Reading")
        assertTrue(texts().none { it.endsWith("mmHg") })
        for ((systolic, diastolic) in listOf(140 to 70, 125 to 70, 110 to 70, 85 to 55)) {
            harness.fill("Systolic", "$systolic")
            harness.fill("Diastolic", "$diastolic")
            harness.tap("Add Reading")
        }
        shows("140/70 mmHg", "High", "125/70 mmHg", "Elevated", "110/70 mmHg", "Normal", "85/55 mmHg", "Hypotension")
        // a systolic of 120 is Elevated and a diastolic of 80 High (each row: reading, date, time, class)
        for ((systolic, diastolic) in listOf(120 to 70, 110 to 80)) {
            harness.fill("Systolic", "$systolic")
            harness.fill("Diastolic", "$diastolic")
            harness.tap("Add Reading")
        }
        assertEquals("Elevated", texts().let { it[it.indexOf("120/70 mmHg") + 3] })
        assertEquals("High", texts().let { it[it.indexOf("110/80 mmHg") + 3] })
        restart()
        harness.tap("Blood Pressure")
        shows("140/70 mmHg", "High", "85/55 mmHg", "Hypotension")
    }

    @Test
    fun overdoseReportAndEventLog() {
        val report = "api.formhost.example/forms/submit/sampleapp/overdose"
        harness.tap("Overdose Help")
        harness.tap("NO, they do not respond")
        shows("Get emergency help now")
        harness.tap("Report Overdose Location")
        harness.tap("Report Overdose Location")
        // the required location left empty: nothing is sent
        harness.tap("Submit")
        assertEquals(0, posted(report))
        harness.fill("Location", "5th and Main")
        harness.tap("Submit")
        assertEquals("Form Submitted Successfully", harness.newToast())
        assertEquals(1, posted(report))
        // back on the help screens, which ask before they close
        harness.tap("Yes")

        harness.tap("Event Log")
        // the profile comes first: required fields, then a badge number too short
        harness.tap("Submit")
        shows("Required Field")
        harness.fill("Name*", "Cy Park")
        harness.fill("Badge Number*", "12")
        harness.tap("Submit")
        shows("Minimum length is 3 characters")
        harness.fill("Badge Number*", "3")
        harness.tap("Submit")
        shows("Name: Cy Park", "Badge Number: 123", "Shift Check-In", "Training")
        harness.tap("Shift Check-In")
        harness.tap("Tap to Select")
        harness.tap("South Gate")
        harness.tap("Done")
        harness.fill("Notes", "Quiet night")
        harness.tap("Submit")
        shows("Successfully logged event:", "South Gate", "Quiet night", "[QR Code]")
        // kept: the event's history the next time it opens
        harness.back()
        harness.tap("Shift Check-In")
        harness.tap("History")
        shows("South Gate", "Quiet night", "QR Scan")
        harness.tap("QR Scan")
        shows("[QR Code]")
        harness.tap("Delete event")
        shows("Submit an event in the Record tab to view history")
    }

    @Test
    fun equipmentProfileScannerAndWaterBill() {
        harness.tap("Equipment")
        harness.tap("Start")
        shows("No equipment tracked yet. Tap + to add some.")
        harness.tap("plus icon")
        // required fields left empty: the form stays
        harness.tap("Submit")
        shows("Make:*", "Serial Number:*", "Submit")
        // the make's drop-down menu, then its models
        harness.tap("Make:*")
        harness.tap("Brightline")
        harness.tap("Make:*")
        harness.tap("Acme")
        harness.tap("Model:*")
        harness.tap("Acme Pump 100")
        harness.fill("Serial Number:*", "SN1234")
        harness.tap("Submit")
        shows("Acme Pump 100", "Make: Acme", "Serial Number: SN1234")
        // a model's button opens its feature, and back returns to the list (a WebView under Robolectric never
        // finishes loading, so the app's loader stays on: the step settles by time)
        harness.timeoutMillis = 5_000
        harness.tap("Manual")
        harness.timeoutMillis = 30_000
        harness.back()
        harness.tap("Edit Item: Acme Pump 100")
        harness.tap("Edit")
        harness.fill("Location:", "Shed 2")
        harness.tap("Submit")
        shows("Location: Shed 2")
        harness.tap("Edit Item: Acme Pump 100")
        harness.tap("Delete")
        harness.tap("Delete")
        shows("No equipment tracked yet. Tap + to add some.")
        harness.back()

        harness.tap("Profile Scanner")
        harness.tap("Scan")
        harness.scan("not a profile")
        assertEquals("Error while parsing QR Code", harness.newToast())
        harness.tap("Scan")
        harness.scan("""[{"key":"Name","value":"Cy Park"},{"key":"Badge Number","value":"123"}]""")
        shows("Name: Cy Park", "Badge Number: 123")
        harness.tap("Export")
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(harness.activity).nextStartedActivity.action)
        harness.tap("Edit")
        harness.tap("Delete")
        shows("No profiles scanned yet.")
        harness.back()

        harness.tap("Water Bill")
        harness.tap("Calculate")
        assertEquals("Please enter the water used.", harness.newToast())
        harness.tap("Commercial")
        harness.type("6")
        harness.tap("Calculate")
        // $30 and $5.10 for each 1,000 gal
        shows("Usage: 6 1,000 gal", "Total: $60.60")
        harness.tap("Edit")
        harness.tap("Delete")
        assertTrue(texts().none { it.startsWith("Total:") })
    }
}
