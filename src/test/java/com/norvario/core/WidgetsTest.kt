/*
 * Launches the widget content once and walks the pager page by page, checking each page's texts,
 * the fragment that a tap puts on top of the coordinator's stack, and the outside intents it
 * starts. Local helpers share one harness and its activity. started() empties Robolectric's queue
 * of started activities, so each call returns only what was started since the previous call. A
 * second test uses the autoscroll content: it sees the pager move on its own, then turns the
 * accessibility switch off and checks that the shown slides stay the same.
 */
package com.norvario.core

import android.content.Intent
import android.content.pm.PackageManager
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.features.calendar.CalendarFragment
import com.norvario.core.features.digest.DigestDetailFragment
import com.norvario.core.features.favorites.FavoritesFragment
import com.norvario.core.features.push_3.PushHistoryFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The widget pager on the main screen (stubs/content/widgets): each widget page as the user swipes
 * to it, its content from its payload or feed and what its taps open; the pager's sliding by itself
 * (stubs/content/widgets-autoscroll) and the accessibility switch that stops it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // Compose draws its vector icons into bitmaps
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the app's coordinators keep the first activity of the process: the pager's first
class WidgetsTest {

    @Test
    fun eachWidgetShowsItsContentAndOpensWhatItsTapOpens() {
        // absoluteFile resolves the stub folder against the test run's working directory.
        val harness = StartHarness(File("stubs/content/widgets").absoluteFile)
        val activity = harness.launch()
        harness.settleUntilShown("Welcome to Widget County")
        // The position is set before any location page is reached; the arcgis page below expects
        // zone B for these coordinates.
        harness.location(27.95, -82.47)
        fun texts() = harness.visibleTexts()
        fun top() = FragmentCoordinator.getInstance().fragStack.peek()
        // The sequence ends when nextStartedActivity returns null. Permission requests are
        // dropped, so only intents caused by taps are counted.
        fun started() = generateSequence { shadowOf(activity.application).nextStartedActivity }
            .filter { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }.toList()
        // Each call swipes exactly one page forward, so the calls must follow the order of the
        // widgets in the content.
        fun page(text: String) {
            harness.swipe()
            harness.settleUntilShown(text)
            assertTrue(texts().toString(), texts().contains(text))
        }
        // Called once and its result ignored, to empty whatever the launch started, so later
        // single() calls see only the tap's intent.
        started()
        // the pager holds YouTube widgets: it does not slide by itself
        harness.settle(); harness.settle()
        assertTrue(texts().contains("Everything on one page"))

        // buttons run their features
        page("Evacuation Zones")
        harness.tap("Evacuation Zones")
        // "Share App" belongs to the main screen, so its absence shows that the feature's screen
        // replaced it.
        assertFalse(texts().toString(), texts().contains("Share App"))
        harness.back()
        // image: a tap runs its feature
        harness.swipe()
        harness.tap("Open")
        harness.settleUntilShown("About Widget County")
        harness.back()
        harness.swipe() // gif
        // contact: the feed's first entry; its icons call, mail, route and link
        page("County Clerk")
        assertTrue(texts().containsAll(listOf("Records and licences", "clerk@county.example", "100 Main St, Widget City")))
        harness.tap("Website")
        // single() fails if the tap started no intent or more than one.
        assertEquals("https://county.example/clerk", started().single().dataString)
        // calendar: the next event of its feed; a tap opens the calendar
        page("Harvest Festival")
        harness.tap("Harvest Festival")
        assertTrue(top() is CalendarFragment)
        harness.back()
        // digest: the newest item; its image opens the detail, whose source is the push history
        page("Bridge St reopened")
        assertTrue(texts().contains("Via Road Alerts"))
        harness.tap("Read More")
        assertTrue(top() is DigestDetailFragment)
        harness.tap("Show All Notifications")
        assertTrue(top() is PushHistoryFragment)
        harness.settleUntilShown("Storm watch")
        // Two backs: one leaves the push history, one leaves the digest detail, which returns to
        // the pager.
        harness.back(); harness.back()
        // arcgis: zone B (partly evacuated) inside the 3-day cone, for where the device is
        page("Zone B")
        assertTrue(texts().toString(), texts().containsAll(listOf("B", "200 Harbor Dr, Widget City", "EVACUATE", "3-DAY")))
        harness.tap("Information")
        assertFalse(texts().contains("Share App"))
        harness.back()
        // moved outside every zone and cone, a refresh says so
        harness.location(40.0, -75.0)
        // Only after Refresh are the texts expected to reflect the new position.
        harness.tap("Refresh")
        // All three not-found texts must be present together after the refresh at 40.0, -75.0.
        assertTrue(texts().toString(), texts().containsAll(listOf("Currently not in a Zone", "Not in a Lakeside Property Boundary", "N/A")))
        // timer: counts down to its date; a tap runs its feature
        page("County Fair")
        harness.tap("County Fair")
        harness.settleUntilShown("About Widget County")
        harness.back()
        // where am I: the device's position (where it was moved to above)
        page("You Are Here")
        // Five decimals of the location(40.0, -75.0) call above, so the page shows the moved
        // position, not the first one.
        harness.settleUntilShown("40.00000, -75.00000")
        assertTrue(texts().toString(), texts().contains("40.00000, -75.00000"))
        // favorites: none chosen yet; the placeholder opens the selector
        page("Pick your favorite features")
        harness.tap("Pick your favorite features")
        assertTrue(top() is FavoritesFragment)
        harness.back()
        // youtube video and playlist open outside the app
        page("Meet the Commissioners")
        harness.tap("Meet the Commissioners")
        // Each video tap must start exactly one intent, which also checks that the earlier pages
        // left none queued.
        assertEquals("https://www.youtube.com/watch?v=cOuNtYvId01", started().single().dataString)
        page("All Council Meetings")
        harness.tap("All Council Meetings")
        val playlist = started().single()
        // The playlist is checked for its action as well, so it must be a plain view intent.
        assertEquals(Intent.ACTION_VIEW, playlist.action)
        assertEquals("https://www.youtube.com/playlist?list=PLcounty0001", playlist.dataString)
    }

    @Test
    fun thePagerSlidesByItselfUntilAccessibilitySettingsTurnItOff() {
        val harness = StartHarness(File("stubs/content/widgets-autoscroll").absoluteFile)
        harness.launch()
        // the pager slides every 2 s, so the screen is looked at in short settles (a long one may pass Slide Two by)
        harness.settleUntilShown("Slide Two", stepMillis = 500)
        assertTrue(harness.visibleTexts().contains("Slide Two"))

        // Opens the settings and flips the auto-scroll switch; the two backs return to the main
        // screen with the pager.
        harness.tap("Settings")
        harness.tap("Accessibility Settings")
        harness.tap("Widget Auto-Scroll")
        harness.back(); harness.back()
        // The slide texts on screen when auto-scroll was switched off.
        val shown = harness.visibleTexts().filter { it.startsWith("Slide ") }
        repeat(3) { harness.settle() }
        // Had the pager kept moving over the three settles, a different slide's text would show
        // and the lists would differ.
        assertEquals(shown, harness.visibleTexts().filter { it.startsWith("Slide ") })
        // Guards against the equality passing on two empty lists.
        assertFalse(shown.isEmpty())
    }
}
