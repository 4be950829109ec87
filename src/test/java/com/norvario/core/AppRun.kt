/*
 * Runs the app under Robolectric as a scripted walkthrough rather than a test with asserts: it
 * launches once through StartHarness, then alternates harness.step with report. report reads the
 * harness's screen, toast, window list and Robolectric's records of started activities, permission
 * requests and WebView loads, and prints them. Started intents are drained as they are printed, so
 * each report shows only what happened since the one before. lastRequest is the only state kept
 * between reports, and it stops one permission request from being printed twice.
 */
package com.norvario.core

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README):
 *   mvn -q test -Dtest=AppRun [-Dapp.content=DIR] [-Dapp.steps="tap:News;back"]
 * starts the stand-in server on the content folder (stubs/content/sample unless -Dapp.content
 * names another), launches ManifestActivity, does the steps (tap:<visible text>, type:<text>,
 * back; separated by ';'), and after the start and after each step prints the screen's visible
 * texts, the intents the app started and what each visible WebView loaded, and saves a screenshot
 * under target/app-run/. Skipped unless -Dtest names AppRun.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppRun {

    @Test
    fun run() {
        // Either property may name the test; a null property counts as not asked.
        val asked = listOf(System.getProperty("app.run.test"), System.getProperty("test")).any { it?.contains("AppRun") == true }
        // assumeTrue makes JUnit skip the test, not fail it, so an ordinary full test run passes
        // over the walkthrough.
        assumeTrue("the start runs only when asked for: mvn -q test -Dtest=AppRun", asked)

        val out = File(System.getProperty("app.run.out") ?: "target/app-run")
        // Clears screenshots from earlier runs so the folder holds only this run's files; it runs
        // before launch, so a failed launch still leaves the folder empty.
        out.deleteRecursively()
        val harness = StartHarness()
        require(harness.content.isDirectory) { "-Dapp.content: no folder ${harness.content}" }
        println("[app-run] content: ${harness.content}")
        harness.launch()
        report(harness, out, 0, "start")

        // Blank pieces are dropped: "tap:News; ;back" gives two steps, tap:News and back. A
        // missing property gives no steps, and only the start is reported.
        val steps = System.getProperty("app.steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        steps.forEachIndexed { i, step ->
            harness.step(step)
            // Steps are numbered from 1 because the start took 0, so the screenshots sort in the
            // order they were taken.
            report(harness, out, i + 1, step)
        }
    }

    /**
     * Compared by identity in report, so the same request object found again by a later report is
     * not printed a second time.
     */
    private var lastRequest: Any? = null

    /**
     * Walks the view tree depth first and skips a hidden view's whole subtree, so only WebViews
     * the user could see are reported.
     */
    private fun webViews(view: View): List<WebView> = when {
        !view.isShown -> emptyList()
        view is WebView -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** An intent's action, data and the extras that say where it goes or what it carries. */
    private fun describe(intent: Intent): String {
        // Each extra the intent lacks gives null and is dropped by listOfNotNull. A chooser's
        // inner intent is described recursively and shown inside brackets.
        val extras = listOfNotNull(
            intent.getStringExtra(Intent.EXTRA_TEXT)?.let { "text=$it" },
            intent.getStringArrayExtra(Intent.EXTRA_EMAIL)?.let { "email=${it.joinToString(",")}" },
            intent.getStringExtra(Intent.EXTRA_SUBJECT)?.let { "subject=$it" },
            intent.getStringExtra("sms_body")?.let { "sms_body=$it" },
            intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")?.let { "permissions=${it.joinToString(",")}" },
            intent.component?.let { "component=${it.className}" },
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let { "chooser of [${describe(it)}]" })
        // Action, data and type come first, then the extras, joined by spaces; an intent with
        // action SEND, type text/plain and text "hi" prints "android.intent.action.SEND text/plain
        // text=hi".
        return listOfNotNull(intent.action, intent.dataString, intent.type).plus(extras).joinToString(" ")
    }

    private fun report(harness: StartHarness, out: File, index: Int, label: String) {
        // Runs of characters other than letters and digits become one underscore, with underscores
        // trimmed at the ends: index 3 with label "tap:News" gives "03-tap_News.png".
        val name = "%02d-%s.png".format(index, label.replace(Regex("[^A-Za-z0-9]+"), "_").trim('_'))
        val png = harness.screenshot(File(out, name))
        val texts = harness.visibleTexts()
        // Read on every report, so a toast shown during a step is printed with that step.
        val toast = harness.newToast()
        println("[app-run] == $index $label (${png.path})")
        texts.forEach { println("[app-run]   $it") }
        if (toast != null) println("[app-run]   toast: $toast")
        // what left the app since the last report, and what each visible WebView was given (Robolectric's records)
        generateSequence { shadowOf(harness.activity.application).nextStartedActivity }
            .forEach { println("[app-run]   intent: ${describe(it)}") }
        // a permission the app asked for through the activity shows the system's dialog (answered by the step allow)
        shadowOf(harness.activity).lastRequestedPermission?.takeIf { it !== lastRequest }?.let {
            // Remembered so that the same request, still returned as the last one by later
            // reports, is not printed again.
            lastRequest = it
            println("[app-run]   permission dialog: ${it.requestedPermissions.joinToString(",")}")
        }
        harness.windows().flatMap { webViews(it) }.forEach { web ->
            val shadow = shadowOf(web)
            // The URL wins over loaded data, and data with a base URL wins over plain data; a
            // WebView given nothing prints null.
            val given = shadow.lastLoadedUrl ?: shadow.lastLoadDataWithBaseURL?.let { "data: ${it.data}" }
                ?: shadow.lastLoadData?.let { "data: ${it.data}" }
            // Whitespace is collapsed and the text cut to 300 characters, so a whole HTML page
            // fits on one line.
            println("[app-run]   webview: ${given?.replace(Regex("\\s+"), " ")?.take(300)}")
        }
        // Shows when a step such as back left the app's only activity.
        if (harness.activity.isFinishing) println("[app-run]   (ManifestActivity is finishing: the app was left)")
    }
}
