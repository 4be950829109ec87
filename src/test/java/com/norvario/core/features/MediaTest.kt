/*
 * Runs the media, game and account screens end to end under Robolectric with native graphics. Each
 * test launches its own StartHarness on the media content and waits until the home screen shows
 * Podcasts. The shows helper writes a screenshot before checking, so the image on disk always
 * matches the latest check. It then asserts that each expected string is a substring of some
 * visible text. Persisted state is read and written through TransactionCoordinator's header and
 * key pairs, which ties these tests to what the screens store.
 */
package com.norvario.core.features

import android.content.Intent
import android.content.pm.PackageManager
import com.norvario.core.StartHarness
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.features.sex_health_quiz.SEX_HEALTH_CACHE_HEADER
import com.norvario.core.features.sex_health_quiz.myInfoScreenCache1
import com.norvario.core.features.sex_health_quiz.myInfoScreenCache2
import com.norvario.core.features.sex_health_quiz.myInfoScreenCache3
import com.norvario.core.features.sex_health_quiz.planVisitScreenCache1
import com.norvario.core.features.sex_health_quiz.planVisitScreenCache2
import com.norvario.core.features.sex_health_quiz.planVisitScreenCache3
import com.norvario.core.features.sex_health_quiz.planVisitScreenCache4
import com.norvario.core.features.sex_health_quiz.planVisitScreenCache5
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBiometricPrompt
import java.io.File

/**
 * Media, games and accounts from the start, with stubs/content/media: the audio playlist "68" (MediaPlayer as
 * Robolectric shadows it, every file two minutes long), the video playlist, the flash cards "65", the word game,
 * the utility bill accounts (the stand-in AccountsService looks the numbers up in the content), and the
 * sex-health quiz's caches.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MediaTest {

    @Before
    fun freshInstall() {
        StartHarness.newProcess(freshInstall = true)
        // Clears OCVDialog's static current dialog, so a dialog from the previous test's activity
        // cannot leak into this test.
        OCVDialog.currentDialog = null
    }

    /**
     * settleUntilShown blocks until Podcasts is visible, so the test's first tap lands on a home
     * screen that has finished loading.
     */
    private fun start() = StartHarness(File("stubs/content/media").absoluteFile).apply {
        launch()
        settleUntilShown("Podcasts")
    }

    private fun StartHarness.shows(vararg texts: String) {
        // The same file is overwritten on every call, so after a failure it shows the screen that
        // the failing check saw.
        screenshot(File("target/media-test/last.png"))
        val shown = visibleTexts()
        // Matching is by substring, so "2:00" passes if any text contains it. On failure, the
        // message lists every visible text.
        texts.forEach { assertTrue("'$it' not in $shown", shown.any { s -> s.contains(it) }) }
    }

    /**
     * This drains the started-activity queue in the same way as the maps tests, skipping
     * permission requests.
     */
    private fun StartHarness.started(): List<Intent> = generateSequence { shadowOf(activity).nextStartedActivity }
        .filter { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }.toList()

    @Test
    fun billPayAddsAKnownAccountWithItsLastPaymentRefusesAnUnknownOneKeepsTheListAndRemovesIt() {
        val harness = start()
        harness.tap("Utility Bills")
        harness.shows("No accounts yet. Add one with its account number below.")

        harness.type("100200")
        harness.tap("Add Account")
        // A known number adds a card with the holder, the last payment's amount and date, the
        // total due and the due date.
        harness.shows("Account #: 100200", "Jordan Avery", "$84.12 on 03/14/2026", "Total Due: $91.40", "Due Date: 04/10/2026")
        // Drains the add toast, so the next newToast returns the refusal and not this one.
        harness.newToast()

        // a number the utility does not know is refused and not listed
        harness.type("999999")
        harness.tap("Add Account")
        assertEquals("Could not find account. Please check account number and try again later.", harness.newToast())
        // After a refusal, no card exists for the unknown number.
        assertFalse(harness.visibleTexts().any { it.contains("Account #: 999999") })

        harness.tap("Pay Now")
        // Pay Now opens the payment page with the listed account's number appended to the path.
        assertEquals("https://pay.utilities.example/sample-utilities/100200", harness.started().single().dataString)

        // the device keeps its numbers: the screen opened again asks for them and lists them
        harness.back()
        harness.tap("Utility Bills")
        // Reopening lists the account again, which shows the number was kept on the device.
        harness.shows("Account #: 100200", "Jordan Avery")

        // removed in Edit mode by the red circle beside its card, on the device only: opened again, it stays gone
        harness.tap("Edit")
        // tapBeside taps next to the card's text, where Edit mode puts the remove control.
        harness.tapBeside("Account #: 100200")
        harness.shows("No accounts yet. Add one with its account number below.")
        harness.back()
        harness.tap("Utility Bills")
        // Reopening after the removal still shows the empty message, so the removal was persisted
        // as well.
        harness.shows("No accounts yet. Add one with its account number below.")
    }

    @Test
    fun billPayWithBiometricLoginShowsTheAccountsOnlyAfterThePrompt() {
        // The finally block resets ShadowBiometricPrompt's static state even if an assertion
        // fails, so later tests never see this prompt.
        try {
            val harness = start()
            // what the screen's "Require biometric login" switch keeps
            TransactionCoordinator.getInstance().cache("nexBillPay", "showBiometric", true)
            harness.tap("Utility Bills")
            assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
            // While the prompt is up, the account list is not shown.
            assertFalse(harness.visibleTexts().contains("My Accounts"))
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            // settle runs the work queued by the success callback before the screen is checked.
            harness.settle()
            harness.shows("My Accounts", "Require biometric login")
        } finally {
            ShadowBiometricPrompt.reset()
        }
    }

    @Test
    fun audioPlaylistPlaysPausesAndResumesAFileAndShowsItInTheBar() {
        val harness = start()
        harness.tap("Podcasts")
        harness.tap("Listen")
        harness.shows("1. County Commission Recap", "Not Started", "2. Hurricane Season Prep")

        // a playing file changes the screen every half second: the steps while it plays end after a short wait
        harness.timeoutMillis = 2_000
        harness.tap("Hurricane Season Prep")
        // "2:00" is the file's length, and the pause control shows that it is playing.
        harness.shows("2:00", "[pause]")
        harness.tap("pause")
        val paused = harness.position()
        harness.settle()
        // Settling while paused must leave the position unchanged.
        assertEquals(paused, harness.position())
        harness.tap("play")
        harness.tap("pause")
        // Playing between play and pause has to move the position forward. The failure message
        // shows both values.
        assertTrue("${harness.position()} after $paused", harness.position() > paused)

        // skipped on 15 seconds at a time to its end, the file is done and the next one plays
        harness.tap("play")
        // Nine taps of 15 seconds make 135 seconds, which is past the 120-second length. The file
        // therefore finishes and the next one starts playing.
        harness.tap("fastforward 15 seconds", 9)
        harness.shows("Meet the Sheriff", "[pause]")

        // back on the song screen: the playlist, with the file in the bar below
        harness.tap("pause")
        harness.back()
        // The bar's play control shows that its file is paused.
        harness.shows("1. County Commission Recap", "Meet the Sheriff", "[play]")
    }

    /** The song screen's position, in seconds (the text left of the length). */
    private fun StartHarness.position(): Int {
        val texts = visibleTexts()
        // The elapsed time is the text just before the "2:00" length, so this reads only a
        // two-minute file. For example, "1:05" splits into 1 and 5, which gives 60 + 5 = 65
        // seconds.
        val time = texts[texts.indexOf("2:00") - 1].split(':')
        return time[0].toInt() * 60 + time[1].toInt()
    }

    @Test
    fun videoPlaylistHandsTheChosenVideoToThePlayerAndMarksItInProgress() {
        val harness = start()
        harness.tap("Videos")
        harness.shows("1. Welcome to Sample County", "3. Recycling Do's and Don'ts", "Not Started")
        harness.tap("Welcome to Sample County")
        harness.shows("Welcome to Sample County", "[Play]", "[Next]")
        harness.back()
        // After the player returns, the opened video is marked In Progress, while the others stay
        // Not Started.
        harness.shows("1. Welcome to Sample County", "In Progress", "2. How to Register to Vote")
    }

    @Test
    fun flashCardsCountMemorizedCardsNotUnsureOnesToTheEndOfTheRound() {
        val harness = start()
        harness.tap("Know Your Officials")
        harness.tap("Play")
        // "All Sections" holds the cards with a picture
        harness.shows("Choose a section", "All Sections", "3 cards", "Constitutional Officers", "2 cards")
        harness.tap("Commissioners")
        // A new round over the section's three cards starts at 0/3.
        harness.shows("0/3 memorized", "Tap Card to Flip")

        harness.tap("Tap Card to Flip")
        harness.tap("Unsure")
        // Unsure leaves the count at 0/3 and the card returns later in the round. That is why
        // three Memorized taps follow it before 3/3.
        harness.shows("0/3 memorized")
        repeat(3) {
            harness.tap("Tap Card to Flip")
            harness.shows("Memorized")
            harness.tap("Memorized")
        }
        // the round is over: its dialog is up
        harness.shows("3/3 memorized")
        // The two windows are the activity's own window and the end-of-round dialog above it.
        assertEquals(2, harness.windows().size)

        // dismissed, the game closes; the section opened again is still done
        harness.back()
        harness.shows("Choose a section")
        harness.tap("Commissioners")
        // Progress is kept per section, so reopening the same section still shows 3/3.
        harness.shows("3/3 memorized")
    }

    @Test
    fun wordGameRefusesWrongGuessesLosesAfterSixAndIsWonByTheRightWord() {
        val harness = start()
        harness.tap("Word Game")
        harness.shows("Guess the 5-letter word")
        harness.type("cra")
        harness.tap("Guess")
        // Three letters are refused on length before any dictionary check.
        assertEquals("The word has 5 letters", harness.newToast())

        // six words of the dictionary that are none of the answers
        harness.type("ne")
        harness.tap("Guess")
        for (word in listOf("stone", "truck", "house", "grain", "fleet")) {
            harness.type(word)
            harness.tap("Guess")
        }
        // After the sixth miss, the game is lost and reveals the answer.
        harness.shows("The word was")
        harness.tap("Play Again")

        harness.type("zzzzz")
        harness.tap("Guess")
        // A five-letter word outside the dictionary is refused without costing a guess.
        assertEquals("Not in the word list", harness.newToast())
    }

    @Test
    fun wordGameIsWonWithinAsManyGuessesAsItHasWords() {
        val harness = start()
        harness.tap("Word Game")
        for (word in listOf("river", "bench", "plaza", "fence", "lodge")) {
            harness.type(word)
            harness.tap("Guess")
            // The test returns as soon as any guess shows "Solved in". Running out of words falls
            // through to the failure below.
            if (harness.visibleTexts().any { it.startsWith("Solved in") }) return
        }
        throw AssertionError("not solved: ${harness.visibleTexts()}")
    }

    @Test
    fun sexHealthQuizCachesKeepTheLastAnswersOfEachPart() = runBlocking {
        start()
        val cache = TransactionCoordinator.getInstance()
        // The info answers and the quiz answers live under the same header with different keys.
        fun info() = cache.load<ArrayList<String>>(SEX_HEALTH_CACHE_HEADER, "info")
        fun quiz() = cache.load<ArrayList<String>>(SEX_HEALTH_CACHE_HEADER, "quiz")

        myInfoScreenCache1(listOf("25-34", "female"))
        assertEquals(listOf("25-34", "female"), info())
        myInfoScreenCache2(listOf("25-34", "female", "yes"))
        // Each call replaces the whole stored list rather than appending: here three answers
        // replace the previous two.
        assertEquals(listOf("25-34", "female", "yes"), info())
        // empty and repeated answers are kept as given
        myInfoScreenCache3(listOf("", "yes", "yes"))
        assertEquals(listOf("", "yes", "yes"), info())

        // The five plan-visit functions are collected as suspend function references so a single
        // loop can call each of them in order.
        val screens = listOf<suspend (List<String>) -> Unit>(::planVisitScreenCache1, ::planVisitScreenCache2,
            ::planVisitScreenCache3, ::planVisitScreenCache4, ::planVisitScreenCache5)
        screens.forEachIndexed { i, screen ->
            screen(List(i + 1) { "answer ${it + 1}" })
            assertEquals(List(i + 1) { "answer ${it + 1}" }, quiz())
        }
        // the quiz's answers leave the info's alone
        assertEquals(listOf("", "yes", "yes"), info())
    }
}
