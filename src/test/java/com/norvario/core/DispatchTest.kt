package com.norvario.core

import android.content.Intent
import android.content.pm.PackageManager
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.FeatureObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Feature dispatch by type through ManifestActionRunner, from the running app's manifest. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DispatchTest {

    @Test
    fun actionTypesStartTheirIntentsAndUnknownTypesOpenNothing() {
        val harness = StartHarness()
        val activity = harness.launch()
        val manifest = activity.manifest!!
        val runner = ManifestActionRunner.getInstance()
        val screens = FragmentCoordinator.getInstance().fragStack.size
        // what the app started since the last call, leaving out the start's permission requests
        fun started() = generateSequence { shadowOf(activity).nextStartedActivity }
            .filter { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }.toList()
        started()

        // "18" shares the app's link
        runner.runFeature(manifest, manifest.features["share"])
        harness.settle()
        val share = started().single()
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/share/sampleapp"))

        // a type no screen answers to opens nothing
        runner.runFeature(manifest, manifest.features["share"]!!.copy(type = "no-such-type"))
        harness.settle()
        assertEquals(emptyList<Intent>(), started())
        assertEquals(screens, FragmentCoordinator.getInstance().fragStack.size)
    }
}
