/*
 * Launches the app with the harness's standard content and waits for the welcome line. It then
 * checks that the nav bar title, the welcome line, the hot buttons and the menu entries are all on
 * screen. Tapping a menu entry must push a PageFragment that shows that page's text. Going back
 * must bring the menu grid back.
 */
package com.norvario.core

import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.features.page.PageFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The start: the sample manifest from the stand-in server draws the main screen, and a menu item opens its screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest {

    @Test
    fun mainScreenIsDrawnFromTheManifestAndAMenuItemOpensItsScreen() {
        // The no-argument harness is used here, and every text asserted below comes from its
        // sample manifest.
        val harness = StartHarness()
        harness.launch()
        harness.settleUntilShown("Welcome to Sample County")
        val texts = harness.visibleTexts()
        // nav bar title, foobar, section-0 hot buttons and the menu, as the sample manifest sets them
        for (text in listOf("Sample County", "Welcome to Sample County", "News", "About Us", "Share App", "Call Us", "Weather"))
            assertTrue("'$text' on the main screen: $texts", texts.contains(text))

        harness.step("tap:About Us")
        // FragmentCoordinator is a process-wide instance, so the last entry of its fragStack is
        // the screen that the tap just opened.
        assertTrue(FragmentCoordinator.getInstance().fragStack.last() is PageFragment)
        assertTrue(harness.visibleTexts().toString(), harness.visibleTexts().contains("About Sample County"))

        // back on the main screen, the menu grid shows again with the rest
        harness.back()
        // containsAll is used because the main screen shows other texts as well; the test only
        // needs these to be back.
        assertTrue(harness.visibleTexts().toString(), harness.visibleTexts().containsAll(listOf("Welcome to Sample County", "About Us", "Share App")))
    }
}
