/*
 * Checks getManifestFeed's parse on inline JSON and the start's fallback when the server has no
 * manifest. The second test ends the first activity, clears ManifestParser's in-memory manifest,
 * and points the shared server at an empty temporary folder before launching again. As a result,
 * the welcome text can only come from what the first start left behind.
 */
package com.norvario.core.manifest

import com.norvario.core.StartHarness
import com.norvario.core.models.getManifestFeed
import com.norvario.standin.StandInServer
import com.squareup.moshi.JsonDataException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.nio.file.Files

/** The manifest the start rests on: its parse, and the cached copy when the server fails. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ManifestTest {

    @Test
    fun responseParsesAndAnAnswerWithoutResultsIsRejected() {
        val response = getManifestFeed(
            """{"results":{"manifestKey":"k1","query":{"key":null},"manifest":{"title":"T","backgroundHex":"#FFFFFF",
               "features":{"a":{"title":"A","type":"18"}}}}}"""
        )
        assertEquals("k1", response.results.manifestKey)
        assertEquals("18", response.results.manifest.features["a"]!!.type)
        // what ManifestParser turns into its cache fallback
        assertThrows(JsonDataException::class.java) { getManifestFeed("""{"message":"No manifest"}""") }
    }

    @Test
    fun whenTheServerHasNoManifestTheCachedOneIsShown() {
        val harness = StartHarness()
        harness.launch()
        harness.controller.pause().stop().destroy()

        // a new start (the parser keeps no manifest in memory) against a server that has none
        ManifestParser.getInstance().appManifest = null
        // An empty temporary directory leaves the shared server with no manifest to serve.
        StandInServer.shared(Files.createTempDirectory("no-content").toFile())
        harness.launch()
        val texts = harness.visibleTexts()
        assertTrue(texts.toString(), texts.contains("Welcome to Sample County"))
    }
}
