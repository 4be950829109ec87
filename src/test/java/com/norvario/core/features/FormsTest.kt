package com.norvario.core.features

import com.norvario.core.StartHarness
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.LocationCoordinator
import com.norvario.core.base.coordinators.NetworkCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.manifest.ManifestParser
import com.norvario.core.manifest.builders.ManifestBuilder
import com.norvario.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * Forms and surveys from the start with the stubs/content/forms content, as a user taps them: a form checked
 * (a required field, a malformed email), submitted and remembered, the submission-ID and ticket paths, the quiz's
 * marks and result, the wellness check's rating.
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
        for (type in listOf(ManifestParser::class.java, ManifestBuilder::class.java, APICoordinator::class.java,
                LocationCoordinator::class.java, NetworkCoordinator::class.java, TransactionCoordinator::class.java))
            type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        harness = StartHarness(File("stubs/content/forms").absoluteFile)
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
}
