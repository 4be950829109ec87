/*
 * Launches the app once on the pages content and walks each feature from the main screen, checking
 * visible texts, the class of the top fragment, or the single intent a tap starts. top() reads the
 * fragment stack's last entry, and started() drains the record of started activities, skipping
 * permission requests, so each check sees only the latest tap's effect. The steps depend on their
 * order: every back undoes exactly the screens opened since the main screen. The harness timeout
 * is changed only around the web page step and restored right after it.
 */
package com.norvario.core

import android.content.Intent
import android.content.pm.PackageManager
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.features.blog.PaginatedBlogFragment
import com.norvario.core.features.calendar.CalendarDetailFragment2
import com.norvario.core.features.gallery.GalleryDetailFragment
import com.norvario.core.features.preparedness.PreparednessFragment
import com.norvario.core.features.webview.WebviewFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The content pages (stubs/content/pages) from the main screen as a user taps them: the blog widgets, pages,
 * web page, blog, FAQ, feature toggle, preparedness, calendars, galleries and a submenu's social feed. One launch: the app's coordinators
 * keep the first activity of the process, so the jobs share it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PagesTest {

    @Test
    fun eachContentPageFromTheMainScreen() {
        // Relative to the working directory, unlike the absoluteFile form used for the tab-bar
        // content.
        val harness = StartHarness(File("stubs/content/pages"))
        val activity = harness.launch()
        harness.settleUntilShown("Latest News")
        fun texts() = harness.visibleTexts()
        fun top() = FragmentCoordinator.getInstance().fragStack.last()
        fun started() = generateSequence { shadowOf(activity).nextStartedActivity }
            .filter { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }.toList()
        // Drains intents started during launch before the first check.
        started()

        // newsBlog: the blog's first page, newest first, without its hidden post; a tap opens the blog
        assertTrue(texts().toString(), texts().containsAll(listOf("Latest News", "Bridge Inspection Complete")))
        assertFalse(texts().toString(), texts().any { it.startsWith("Draft") })
        harness.tap("Bridge Inspection Complete")
        val blog = top() as PaginatedBlogFragment
        // the blog: ten posts a page, the next page as the list reaches its end
        assertEquals(10, blog.blogEntries.size)
        // Position 9 is the last of the ten loaded posts, which is what makes the blog load its
        // next page.
        blog.recyclerView.scrollToPosition(9)
        harness.settle()
        assertEquals(14, blog.blogEntries.size)
        // search: posts whose title or content holds the text; an empty search shows the whole blog again
        harness.type("library")
        harness.enter()
        // Exactly one post matches the search, so the list holds only that title.
        assertEquals(listOf("Library Extends Weekend Hours"), blog.blogEntries.map { it.title })
        // Set on the field directly rather than typed, then settled, so the list reloads its first
        // page of ten.
        blog.blogSearch.setText("")
        harness.settle()
        assertEquals(10, blog.blogEntries.size)
        // sorts: Z to A, then the Spanish translation of the titles; a post opens as a page
        harness.tap("Date: Newest to Oldest")
        // Each pair of taps picks the sort by the current choice's text and then the new choice's
        // text.
        harness.tap("Title: Z to A")
        assertEquals("Youth Soccer Signups", blog.blogEntries.first().title)
        harness.tap("English")
        harness.tap("Español")
        harness.tap("ES: Voter Registration Deadline")
        assertTrue(texts().toString(), texts().contains("ES: Voter Registration Deadline"))
        // The first back closes the post page, the second closes the blog.
        harness.back()
        harness.back()

        // imageBlog (the pager's second page): its post's image opens the feature the post names
        harness.swipe()
        harness.tap("#image_blog_widget_image")
        // preparedness: three blogs, one a tab
        assertTrue(top() is PreparednessFragment)
        assertTrue(texts().toString(), texts().containsAll(listOf("Build a Kit", "Make a Plan")))
        harness.tap("During")
        assertTrue(texts().toString(), texts().contains("Evacuate When Told"))
        // Returns from preparedness to the main screen.
        harness.back()

        // page: title, body, detail button (the FAQ, whose questions open and close)
        harness.tap("Welcome")
        assertTrue(texts().toString(), texts().contains("Welcome to Sample County"))
        harness.tap("Read the FAQ")
        harness.tap("How do I pay my property tax?")
        harness.back()
        // The first back closes the FAQ, the second closes the page.
        harness.back()
        harness.tap("Sheriff's Message")
        assertTrue(texts().toString(), texts().containsAll(listOf("Sheriff Jane Roe", "Sample County")))
        harness.back()
        // web page: the feature's address (a WebView under Robolectric never finishes loading, so the app's loader
        // stays on: the step settles by time)
        harness.timeoutMillis = 5_000
        harness.tap("Office Hours")
        assertTrue(top() is WebviewFragment)
        harness.back()
        // Restored before the next step, so later steps again get the full wait.
        harness.timeoutMillis = 30_000
        // feature toggle: shows the feature its post names
        harness.tap("Featured")
        assertTrue(texts().toString(), texts().contains("Welcome to Sample County"))
        harness.back()

        // calendar: an event's detail, add to calendar and directions
        harness.tap("Events")
        harness.tap("Holiday Parade")
        assertTrue(top() is CalendarDetailFragment2)
        harness.tap("Add To My Calendar")
        // single() fails unless the tap started exactly one intent.
        assertEquals(Intent.ACTION_INSERT, started().single().action)
        harness.tap("Directions")
        // The '+' stands for a space in the address, as encoded in the data.
        assertTrue(started().single().dataString!!.contains("Courthouse+Square"))
        harness.back()
        harness.back()
        // Google calendar: the events of the asked range only
        harness.tap("Meetings")
        assertTrue(texts().toString(), texts().containsAll(listOf("Zoning Hearing", "School Board")))
        // That event lies outside the asked range, so its absence shows the range filter works.
        assertFalse(texts().toString(), texts().contains("Water Authority"))
        harness.back()
        // a submenu ("62"): its social media section shows the feed's posts; a post's tap opens its link
        harness.tap("Community")
        val closure = "Road closure: Main St between 1st and 3rd Ave until 6 PM for water line repairs."
        assertTrue(texts().toString(), texts().containsAll(listOf("Sample County Government", closure, "instagram")))
        harness.tap(closure)
        // The post's link arrives as the data of the one intent started.
        assertEquals("https://social.example/samplecountyema/status/552", started().single().dataString)
        harness.back()

        // gallery: an image opens its detail
        harness.tap("Photos")
        harness.tap("#gallery_image")
        assertTrue(top() is GalleryDetailFragment)
        harness.back()
        // The first back closes the image detail, the second the gallery.
        harness.back()
        // file gallery: a PDF opens in the device's viewer, an image in the image dialog
        harness.tap("Documents")
        harness.tap("Budget 2027")
        // The PDF goes out by MIME type to another app, while the image below stays in the app and
        // shows its dialog.
        assertEquals("application/pdf", started().single().type)
        harness.tap("Courthouse Photo")
        assertTrue(texts().toString(), texts().containsAll(listOf("Download", "View")))
    }
}
