/*
 * Launches the app on the tab-bar content, waits for its home text, and keeps the top fragment as
 * the tab home for the rest of the test. Taps are then checked two ways: by the pager's current
 * index on that same home fragment, and by the texts visible on screen. The last part opens a menu
 * item over the home and goes back, proving the home and its menu come back.
 */
package com.norvario.core

import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.manifest.ManifestTabFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** The tab-bar home (stubs/content/tabbar: a manifest with a tabBar) and type "1000", which switches tab. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DispatchTabBarTest {

    @Test
    fun aTabBarHomeShowsItsTabsAndType1000SwitchesToTheSecond() {
        // absoluteFile makes the content folder independent of the working directory the runner
        // sets.
        val harness = StartHarness(File("stubs/content/tabbar").absoluteFile)
        harness.launch()
        harness.settleUntilShown("Welcome to Tab County")
        // Taken right after start, so the cast holds only while the tab home is the top fragment;
        // later taps keep checking this same instance.
        val home = FragmentCoordinator.getInstance().fragStack.last() as ManifestTabFragment
        // Reads the screen again on every call, so each assertion sees the state after the latest
        // tap.
        fun texts() = harness.visibleTexts()
        // the menu on the first tab, the tab bar below: "Home" and the tabs' feature titles
        assertTrue(texts().toString(), texts().containsAll(listOf("Welcome to Tab County", "Latest News", "Home", "News", "About Us")))

        harness.tap("Latest News")
        // Index 1 is the second tab, the one whose title was tapped.
        assertEquals(1, home.tabBarLayout!!.pager.currentItem)
        assertTrue(texts().toString(), texts().contains("County News"))

        harness.tap("Home")
        assertEquals(0, home.tabBarLayout!!.pager.currentItem)
        // a menu item opens over the tab home; back shows the home with its menu again
        harness.tap("About Us")
        assertTrue(texts().toString(), texts().contains("About Sample County"))
        harness.back()
        assertTrue(texts().toString(), texts().containsAll(listOf("Welcome to Tab County", "Latest News", "Home")))
    }
}
