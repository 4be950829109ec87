/*
 * Drives the whole app under Robolectric through StartHarness on the push content and checks both
 * the screens and the push API requests that StandInServer logs. Each test first resets
 * Push3Handler's static state and then launches the app. Tests that send pushes tap OK to leave
 * the first start's channel wizard before they record the log size. The log is shared and keeps
 * growing, so every request check only looks at entries added after that recorded size.
 */
package com.norvario.core.features.push_3

import android.content.Context
import com.norvario.core.StartHarness
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.features.page.PageFragment
import com.norvario.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * Push from the start (stubs/content/push: the sample app with a Settings feature; its push channels and
 * history are served by the stand-in push API): the start registers and verifies the device, a push the
 * user opens shows its feature or the push history, and the channels are registered by the user (a
 * PIN-protected one only with its PIN).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PushTest {

    /**
     * JUnit builds a new PushTest for each test method, so every test gets its own harness with
     * this quiet time.
     */
    private val harness = StartHarness(File("stubs/content/push").absoluteFile).apply { quietMillis = 3_000 }

    /**
     * Each test is a new install in a new process: Push3Handler builds its client (and Firebase) again, with all
     * its retries, and holds no push callback of an earlier test's screens.
     */
    @Before
    fun newProcess() {
        // The field is private, so reflection is used to null it; passing null as the receiver
        // works only because client is static, and the next start then builds a new client.
        Push3Handler::class.java.getDeclaredField("client").apply { isAccessible = true }.set(null, null)
        // retries is static as well, so a count lowered by an earlier test would carry over
        // without this reset.
        Push3Handler.retries = 3
        Push3Handler.getPushCallbacks().clear()
    }

    /** The push API calls answered since [from]: "verify -> 400", "registerDevice -> 200", ... */
    private fun pushCalls(from: Int) =
        StandInServer.sharedLog().drop(from).filter { "/prod/push/" in it }.map { it.substringAfter("/prod/push/") }

    @Test
    fun theStartRegistersAndVerifiesTheDevice() {
        // The log size is taken before launch, so the start's own requests are counted. The
        // assertion keeps only verify, register and channels calls and takes the first six, so
        // other push calls in between or after them do not break the expected order.
        val before = StandInServer.sharedLog().size
        val activity = harness.launch()

        // 622 (token unknown): the device is registered and verified again; 623 (no channel): the channel list
        // is fetched, its register:true channels registered, and the third verification succeeds
        assertEquals(
            listOf("verify -> 400", "registerDevice -> 200", "verify -> 400", "channels/pushList -> 200", "registerChannels -> 200", "verify -> 200"),
            pushCalls(before).filter { it.startsWith("verify") || it.startsWith("register") || it.startsWith("channels") }.take(6)
        )
        assertEquals("Push Verified", harness.newToast())
        // The token is kept in two preference files under different keys. Both must hold the same
        // non-empty value, so code reading either file sees the registered device.
        val token = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("push3_token", "")!!
        assertTrue(token.isNotEmpty())
        assertEquals(token, activity.getSharedPreferences("PUSH_PREFS", Context.MODE_PRIVATE).getString("Push_Token", ""))

        // the first start ends in the channel wizard: the listed channels with their state; hidden ones are not listed
        val texts = harness.visibleTexts()
        // Staff Alerts is the PIN channel the third test registers, so the start leaves it
        // unregistered.
        for (text in listOf("Notification Channels", "[News registered]", "[Blog Updates registered]", "[Emergency registered]", "[Staff Alerts not registered]"))
            assertTrue("'$text' in $texts", text in texts)
        // This matches by substring, so the hidden channel fails the test under any label,
        // registered or not.
        assertFalse(texts.toString(), texts.any { "District 1" in it })
    }

    @Test
    fun aPushOpensItsFeatureOrThePushHistory() {
        harness.launch()
        harness.tap("OK")
        // The size is taken after the start and its OK, so the analytics count below covers only
        // the three pushes sent in this test, one each. The expired p1, which opens no page, is
        // one of them.
        val before = StandInServer.sharedLog().size

        // a push that names a feature opens it
        harness.push("""{"pushID":"p3","manifestOpen":{"title":"News","type":"page","url":"https://cdn.appvendor.example/apps/sampleapp/public/page_news.json"}}""")
        // The last entry of the coordinator's fragment stack is the screen now on top.
        assertTrue(FragmentCoordinator.getInstance().fragStack.last() is PageFragment)
        assertTrue(harness.visibleTexts().toString(), "County News" in harness.visibleTexts())
        // Going back before the next push means the next check of the stack's top sees only what
        // that push opened.
        harness.back()

        // a push without a feature opens the push history: the pushes of the device's channels, newest first
        // (none of the PIN channel it is not registered on); an expired push is listed but not opened
        harness.push("p1")
        assertTrue(FragmentCoordinator.getInstance().fragStack.last() is PushHistoryFragment)
        assertEquals("This notification is no longer active.", harness.newToast())
        val texts = harness.visibleTexts()
        // The filter keeps only these labels, in screen order. It therefore checks that the Active
        // rows come before Inactive, newest first inside each section. Because "Staff Meeting
        // moved" is in the filter list but not in the expected list, it also checks that the PIN
        // channel's push is absent.
        assertEquals(
            listOf("Active", "Road closure", "New post: Fall cleanup", "Inactive", "Boil water notice lifted"),
            texts.filter { it in listOf("Active", "Inactive", "Road closure", "New post: Fall cleanup", "Boil water notice lifted", "Staff meeting moved") }
        )
        // Rows name their channel as "via <channel> | ..."; at least one row must come from News.
        assertTrue(texts.toString(), texts.any { it.startsWith("via News | ") })
        harness.back()

        // an active push opens its page from the history
        harness.push("p3")
        assertTrue(FragmentCoordinator.getInstance().fragStack.last() is PageFragment)
        assertTrue(harness.visibleTexts().toString(), "Road closure" in harness.visibleTexts())

        // each opening is counted by the push API
        assertEquals(3, pushCalls(before).count { it == "analytics -> 200" })
    }

    @Test
    fun settingsRegisterAPinChannelOnlyWithItsPinAndVerifyThePushRegistration() {
        harness.launch()
        harness.tap("OK")
        // the channels page (Push3FullPageFragment) lists them by section with their state
        harness.tap("Alert Channels")
        // The channels page groups channels into sections and shows each channel's registered
        // state in brackets.
        for (text in listOf("Public Channels", "PIN-Protected Channels", "Mass Notifications", "[News registered]", "[Staff Alerts not registered]"))
            assertTrue("'$text' in ${harness.visibleTexts()}", text in harness.visibleTexts())
        harness.back()
        harness.tap("Settings")
        harness.tap("Notification Settings")

        // Tapping an unregistered PIN channel asks for its PIN; this first attempt uses a wrong
        // one.
        harness.tap("Staff Alerts not registered")
        harness.type("9999")
        harness.tap("OK")
        assertEquals("Something went wrong. Verify that the pin you entered is correct or check your internet connection.", harness.newToast())
        // A refused PIN leaves the channel's state unchanged.
        assertTrue("[Staff Alerts not registered]" in harness.visibleTexts())

        // The same row again, now with the accepted PIN.
        harness.tap("Staff Alerts not registered")
        harness.type("4321")
        harness.tap("OK")
        assertEquals("Success!", harness.newToast())
        assertTrue(harness.visibleTexts().toString(), "[Staff Alerts registered]" in harness.visibleTexts())
        harness.tap("OK")

        // the user's check from Settings
        harness.tap("Verify Push Registration")
        // The Settings check shows its result as text on screen, not as a toast.
        assertTrue(harness.visibleTexts().toString(),
            "Your push registration is verified. You will receive notifications for the channels you are registered to." in harness.visibleTexts())
        harness.back()

        // the PIN channel's pushes are now in the history
        harness.push("p4")
        assertTrue(harness.visibleTexts().toString(), FragmentCoordinator.getInstance().fragStack.last() is PageFragment)
        assertTrue(harness.visibleTexts().toString(), "Staff meeting moved" in harness.visibleTexts())
    }
}
