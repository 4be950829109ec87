package com.norvario.core

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.manifest.runners.ManifestActionRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * Feature dispatch by type, from the sample app's main menu as a user taps it. One launch: the app's
 * coordinators keep the first activity of the process, so the jobs share it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DispatchTest {

    @Test
    fun eachTypeDoesItsJobFromTheMainMenu() {
        val harness = StartHarness()
        val activity = harness.launch()
        harness.settleUntilShown("Staff Records")
        val manifest = activity.manifest!!
        val screens = FragmentCoordinator.getInstance().fragStack.size
        // what the app started since the last call, leaving out the start's permission requests
        fun started() = generateSequence { shadowOf(activity).nextStartedActivity }
            .filter { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }.toList()
        started()
        fun texts() = harness.visibleTexts()
        // menu icons: each grid item draws its icon, named by the item's title
        assertTrue(texts().toString(), texts().containsAll(listOf("[Email Us]", "[Follow Us]", "[Staff Records]")))

        // "18" shares the app's link
        harness.tap("Share App")
        val share = started().single()
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/share/sampleapp"))

        // a type no screen answers to opens nothing
        ManifestActionRunner.getInstance().runFeature(manifest, manifest.features["share"]!!.copy(type = "no-such-type"))
        harness.settle()
        assertEquals(emptyList<Intent>(), started())
        assertEquals(screens, FragmentCoordinator.getInstance().fragStack.size)

        // "61" call: asks first, then dials (the call permission held)
        shadowOf(activity.application).grantPermissions(Manifest.permission.CALL_PHONE)
        harness.tap("Call Us")
        assertTrue(texts().toString(), texts().contains("Call 5551234567?"))
        harness.tap("Call")
        val call = started().single()
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:5551234567", call.dataString)
        // "61" email: a chooser over a mailto with the subject and body
        harness.tap("Email Us")
        val email = started().single().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertTrue(email.dataString, email.dataString!!.startsWith("mailto:clerk@county.example?") && email.dataString!!.contains("subject=Question"))
        // "61" sms: the numbers (cc) without punctuation, the message as the body
        harness.tap("Text Us")
        val sms = started().single()
        assertEquals("sms", sms.data!!.scheme)
        assertEquals("5551234567", sms.data!!.schemeSpecificPart.trim())
        assertEquals("Hello", sms.getStringExtra("sms_body"))
        // without a cc list the message opens with no recipients
        ManifestActionRunner.getInstance().runFeature(manifest, manifest.features["text"]!!.copy(cc = null))
        harness.settle()
        assertEquals("Hello", started().single().getStringExtra("sms_body"))

        // "19" opens the other app, or its store listing when it is not installed
        harness.tap("Transit App")
        val store = started().single()
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("com.county.example.transit", store.data!!.getQueryParameter("id"))

        // "3" with a popup: the popup first; once it is closed, the social media dialog, whose items open the pages
        harness.tap("Follow Us")
        assertTrue(texts().toString(), texts().containsAll(listOf("Leaving the app", "Our social media pages open outside this app.")))
        assertFalse(texts().contains("Twitter"))
        harness.back()
        assertTrue(texts().toString(), texts().containsAll(listOf("Facebook", "Twitter")))
        // (a choice in a dialog's list is an item click, which the harness's tap does not make)
        fun lists(v: View): List<ListView> = if (v is ListView) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { lists(g.getChildAt(it)) } } ?: emptyList()
        val choices = lists(ShadowDialog.getLatestDialog().window!!.decorView).single()
        shadowOf(choices).performItemClick(1)
        harness.settle()
        assertEquals("https://twitter.com/samplecounty", started().single().dataString)

        // a screen's popup shows over it as it opens, and its item runs that feature
        harness.tap("News")
        assertTrue(texts().toString(), texts().containsAll(listOf("County News", "Road work", "Main St is closed this week.")))
        harness.tap("About Us")
        assertTrue(texts().toString(), texts().contains("About Sample County") && !texts().contains("Road work"))
        harness.back()
        harness.back()

        // pin gate: the pin screen first; a wrong PIN is refused, the right one opens the feature
        harness.newToast()
        harness.tap("Staff Records")
        assertTrue(texts().toString(), texts().contains("Enter the PIN to continue"))
        harness.type("9999")
        harness.tap("Continue")
        assertEquals("Access Denied: Incorrect Password", harness.newToast())
        assertFalse(texts().contains("Records for County Staff"))
        harness.back()
        harness.tap("Staff Records")
        harness.type("1234")
        harness.tap("Continue")
        assertTrue(texts().toString(), texts().contains("Records for County Staff"))
        assertFalse(texts().contains("Enter the PIN to continue"))
    }
}
