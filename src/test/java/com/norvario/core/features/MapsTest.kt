package com.norvario.core.features

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import com.google.android.gms.maps.model.LatLng
import com.norvario.core.R
import com.norvario.core.StartHarness
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.features.sex_offenders.SexOffendersMapFragment
import com.norvario.core.models.OffenderWatchPin
import com.norvario.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
 * Maps from the start, with stubs/content/maps: the parks map (its list page, search & filter,
 * dropped pins, a park's detail), the sex offenders' map and the location alerts. The maps
 * themselves are a host service (Google Play services) whose stand-in draws nothing but keeps the
 * markers, which the harness reads and taps; the list pages show what the feeds hold.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MapsTest {

    private val harness = StartHarness(File("stubs/content/maps").absoluteFile)

    @Before
    fun newInstall() {
        StartHarness.newProcess(freshInstall = true)
        harness.launch()
        harness.newToast()
    }

    private fun texts() = harness.visibleTexts()

    private fun started(): List<Intent> = generateSequence { shadowOf(harness.activity).nextStartedActivity }
        .filter { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }.toList()

    // the list page's rows, in order
    private val parks = listOf("Mill Creek Park", "Oak Park", "Old Depot", "Pine Hill Library", "Riverside Pool", "User Pin")
    private fun listed() = texts().filter { it in parks }

    @Test
    fun parksMapSearchesFiltersAndDropsPins() {
        harness.tap("Parks Map")
        harness.tap("Toggle View")
        assertEquals(parks.dropLast(1), listed())

        // a search of titles, subtitles, addresses and descriptions in the District "South" (whose towns
        // become the sub-filter)
        harness.tap("Toggle View")
        harness.tap("Search and filter")
        harness.type("park")
        harness.tap("All")
        harness.check("South")
        harness.back()
        assertTrue(texts().contains("Sub-filter"))
        harness.tap("Apply")
        harness.tap("Toggle View")
        assertEquals(listOf("Mill Creek Park"), listed())

        // reopened, the dialog lists the sub-filter's towns again; Cancel shows every pin again; a pin dropped by
        // latitude and longitude, not without them
        harness.tap("Toggle View")
        harness.tap("Search and filter")
        assertEquals("All", texts().let { it[it.indexOf("Sub-filter") + 1] })
        harness.tap("Cancel")
        harness.tap("Drop a pin")
        harness.tap("By Latitude/Longitude")
        harness.tap("Drop Pin")
        assertEquals("Fill in the latitude and/or longitude.", harness.newToast())
        harness.fill("Latitude", "-")
        harness.fill("Longitude", "-85.8")
        harness.tap("Drop Pin")
        assertEquals("Latitude or Longitude out of bounds!", harness.newToast())
        harness.fill("Latitude", "33.58")
        harness.fill("Longitude", "-85.8")
        harness.tap("Drop Pin")
        harness.tap("Toggle View")
        assertEquals(parks, listed())
        // a dropped pin has no detail
        harness.tap("User Pin")
        assertEquals(parks, listed())

        // a v3 feed: each tag of a point is a choice of the tag filter, and a point without tags is among the pins
        harness.back()
        harness.tap("Trails Map")
        harness.tap("Search and filter")
        harness.tap("All")
        harness.check("bikes")
        harness.back()
        harness.tap("Apply")
        harness.tap("Toggle View")
        assertEquals(listOf("Creek Trail"), texts().filter { it in listOf("Creek Trail", "Lake Loop", "Ridge Trail") })
    }

    @Test
    fun aMapWhoseFeedFailsStopsLoadingAndSaysSo() {
        val content = Files.createTempDirectory("maps").toFile()
        File("stubs/content/maps").copyRecursively(content)
        File(content, "apps/sampleapp/public/map_trails.json").delete()
        StandInServer.shared(content)
        harness.tap("Trails Map")
        assertEquals("Unable to load content. Please check your internet connection.", harness.newToast())
        assertEquals(View.GONE, harness.activity.findViewById<View>(R.id.loading_overlay).visibility)
    }

    @Test
    fun aParksDetailCallsWritesSharesGuidesAndIsAFavourite() {
        shadowOf(harness.activity.application).grantPermissions(Manifest.permission.CALL_PHONE)
        // the "list" subtype opens on the list page
        harness.tap("Parks List")
        harness.tap("Oak Park")
        assertTrue(texts().containsAll(listOf("Open daily 6am-10pm", "Parks", "Open", "100 Oak St, Oakville")))

        harness.tap("Directions")
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=100+Oak+St%2C+Oakville", started().single().dataString)
        harness.tap("Office: 5550001111")
        harness.tap("Call")
        assertEquals("tel:5550001111", started().single().dataString)
        harness.tap("Ranger: oakpark@county.example")
        assertEquals("mailto:oakpark@county.example", started().single().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)
        harness.tap("More options")
        harness.tap("Share")
        val text = started().single().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.startsWith("Oak Park") && text.contains("Number: 5550001111") &&
            text.endsWith("https://apps.share-host.example/share/sampleapp"))

        harness.tap("More options")
        harness.tap("Add Favorite")
        assertEquals("Added to favorites", harness.newToast())
        harness.back()
        // the list marks it
        assertEquals(listOf("Mill Creek Park", "Oak Park", "[Favorite]"), texts().filter { it in parks || it == "[Favorite]" }.take(3))
    }

    @Test
    fun sexOffendersMapOpensWithTheDownloadedFeed() {
        harness.tap("Sex Offenders")
        assertTrue(StandInServer.sharedLog().contains("GET cdn.appvendor.example/apps/sampleapp/offenders.json -> 200"))
        assertTrue(texts().containsAll(listOf("Sex Offenders", "[Change map type]", "[Show all offenders]", "[Show my location]")))
        // the pins it draws once the map is ready
        val map = harness.activity.supportFragmentManager.fragments.filterIsInstance<SexOffendersMapFragment>().single()
        assertEquals(listOf("DOE, JOHN", "ROE, RICHARD", "POE, PAT"), (map.arguments["pins"] as List<OffenderWatchPin>).map { it.rawTitle })
    }

    @Test
    fun anOffendersMarkerOpensTheirDetailAndTheSearchKeepsTheMatches() {
        // the map is ready (Google Play services' maps are a stand-in, CreatorImpl): a marker for each placed offender
        harness.tap("Sex Offenders")
        assertEquals(setOf("DOE, JOHN", "ROE, RICHARD", "POE, PAT"), harness.markers().map { it.title }.toSet())
        harness.tapMarker("ROE, RICHARD")
        assertTrue(texts().containsAll(listOf("ROE, RICHARD", "Absconded", "40 Birch Ave, Riverside")))
        // the detail's small map marks the offender, and the next one in the feed's order
        assertEquals(listOf(LatLng(33.54, -85.86)), harness.markers().map { it.position })
        harness.tap("Next")
        assertTrue(texts().containsAll(listOf("POE, PAT", "7 Cedar Ln, Pine Hill")))
        assertEquals(listOf(LatLng(33.66, -85.78)), harness.markers().map { it.position })

        // the search of names and addresses keeps the matching markers
        harness.back()
        harness.tap("Search by name or address")
        harness.type("pine hill")
        harness.enter()
        assertEquals(listOf("POE, PAT"), harness.markers().map { it.title })
    }

    @Test
    fun locationAlertsRegisterAPlacesChannelSearchAndFollowTheDevice() {
        harness.tap("Location Alerts")
        assertTrue(texts().containsAll(listOf("County Courthouse", "Riverside Landfill", "Pine Hill School", "Old Mill")))
        // a place's switch registers its hidden push channel; a channel the app does not have is refused
        harness.tap("County Courthouse")
        assertEquals("Registered for channel: Courthouse", harness.newToast())
        harness.tap("Old Mill")
        assertEquals("Register failed for channel: Old Mill Alerts", harness.newToast())
        assertEquals(listOf("Courthouse"), TransactionCoordinator.getInstance().load<List<String>>("locationNotifV1", "testingCache"))

        harness.tap("Search")
        harness.type("river")
        assertTrue(texts().containsAll(listOf("Riverside Landfill", "Old Mill")))
        assertFalse(texts().contains("County Courthouse"))
        // back closes the search, then leaves
        harness.back()
        assertTrue(texts().contains("Public Locations"))
        harness.back()
        assertTrue(texts().contains("Welcome to Sample County"))

        // "userZoom": the map page goes to the device, and says so when it has no fix
        shadowOf(harness.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        harness.tap("Alerts Near Me")
        harness.tap("Map")
        assertEquals("Couldn't get your location!", harness.newToast())
        harness.back()
        harness.location(33.601, -85.801)
        harness.tap("Map")
        assertNull(harness.newToast())
        harness.back()
        assertTrue(texts().contains("Public Locations"))
    }
}
