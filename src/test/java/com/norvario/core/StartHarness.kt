/*
 * Every user action here finds its target by walking windows() from the top window down, acts on
 * it, then calls settle, so a caller can read the screen as soon as any action returns. settle
 * judges quiet by comparing screenSignature (the shown windows plus visibleTexts) and
 * StandInServer's request count between short looper steps. It also waits out open requests, the
 * loading overlay and due messages other than frames. items and collect build the list of visible
 * texts from Views and Compose semantics, each with a click closure; tap, visibleTexts and the
 * signature all share that list. launch must come first, because it sets controller, which
 * activity, push, allow and type read; tappedField carries a tap on an empty field over to the
 * next type, and step turns text commands into these calls.
 */
package com.norvario.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.LocationCoordinator
import com.norvario.core.base.coordinators.NetworkCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.ManifestParser
import com.norvario.core.manifest.builders.ManifestBuilder
import com.norvario.standin.StandInServer
import android.provider.Settings
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import kotlinx.coroutines.CancellationException

/**
 * Runs the app from its start under Robolectric, as a device and its user would: the stand-in
 * server (stubs/server) serves [content], ManifestActivity is launched, and the screen can be
 * read (visible texts of Views and Compose), tapped by text, typed into, sent back, and
 * photographed. Used by AppRun (the README's start command) and by the job tests.
 *
 * The app's network calls run on background threads and post back to the main looper, so
 * [settle] idles the main looper (advancing its clock) in small steps until the screen has not
 * changed for [quietMillis] of real time, the server has no request open and the app shows no loading
 * overlay, or [timeoutMillis].
 */
@OptIn(androidx.compose.ui.InternalComposeUiApi::class, androidx.compose.ui.ExperimentalComposeUiApi::class)
class StartHarness(val content: File = defaultContent()) {

    /**
     * Read once per harness from the system properties app.timeout and app.quiet, else 30 s and
     * 1.5 s. timeoutMillis is also settle's default limit and settleUntilShown's overall deadline,
     * and both can be changed on a harness before use.
     */
    var timeoutMillis: Long = java.lang.Long.getLong("app.timeout", 30_000L)
    var quietMillis: Long = java.lang.Long.getLong("app.quiet", 1_500L)

    /**
     * Only launch assigns it. Reading activity before launch throws
     * UninitializedPropertyAccessException, which settle and location avoid by checking
     * isInitialized.
     */
    lateinit var controller: ActivityController<ManifestActivity>
        private set

    val activity: ManifestActivity
        get() = controller.get()

    init {
        // Pointed at the content on construction, before any launch, so the app's first requests
        // already reach it.
        StandInServer.shared(content)
        // a spinner's choice reaches its listener as on a device (with the chosen row's view), not as
        // Robolectric's default shortcut (no view) does
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        // a media file opens as on a device: two minutes long, whatever its source (Robolectric's MediaPlayer)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(120_000, 0) }
    }

    /**
     * Launches ManifestActivity (create, start, resume, visible) and waits for it to settle. The
     * battery is at 80 %; the device has animations off (developer option "animator duration scale" 0), so that Compose's
     * endless animations (the icon grid's spinner) stop and the screen can settle.
     */
    fun launch(): ManifestActivity {
        // Put before buildActivity, so the setting is in place from the activity's creation on.
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // the device's battery (Robolectric's BatteryManager knows no charge until told)
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.os.BatteryManager::class.java))
            .setIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        // a popup polls its place on the screen on every frame, and endless animations ask for every frame; Robolectric
        // runs a frame as soon as it is asked for, so the main looper would never idle: the windows' compositions run
        // no endless frame loop (as Compose's own test rule does)
        WindowRecomposerPolicy.setFactory { it.createLifecycleAwareWindowRecomposer(noEndlessAnimations) }
        // the host's Google Play services, whose maps module is a stand-in (stubs/java: CreatorImpl, which the maps
        // load from this package; see ShadowGooglePlayServicesUtil): a MapView gets a GoogleMap that draws nothing
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(android.content.pm.PackageInfo().apply {
            packageName = "com.google.android.gms"
            applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = "com.google.android.gms"; enabled = true }
        })
        // setup() drives create, start, postCreate, resume and visible in one call; on a second
        // launch, the new controller replaces the old one.
        controller = Robolectric.buildActivity(ManifestActivity::class.java).setup()
        // Waits before returning, so the caller gets an activity whose start-up requests have been
        // answered and drawn, or the timeout has passed.
        settle()
        return activity
    }

    /**
     * Throwing CancellationException from onInfiniteOperation ends each endless animation's
     * coroutine as a cancellation, which coroutines treat as a normal stop rather than a failure.
     */
    private val noEndlessAnimations = object : InfiniteAnimationPolicy {
        override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = throw CancellationException("no endless frame loop")
    }

    /** Idles the main looper until the screen stops changing (see the class comment), or [limitMillis] passes. */
    fun settle(limitMillis: Long = timeoutMillis) {
        val looper = shadowOf(Looper.getMainLooper())
        // Limits are measured in real time, not on the looper's clock, which idleFor moves on by
        // 50 ms per round.
        val start = System.currentTimeMillis()
        // null and -1 match nothing, so the first round always counts as a change, and a full
        // quietMillis of stillness is always needed before returning.
        var last: List<String>? = null
        var lastRequests = -1
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() - start < limitMillis) {
            // The looper runs what falls due in the next 50 ms of its clock. The 20 ms real sleep
            // gives the background threads, whose network calls post back here, time to progress.
            looper.idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
            // Drawn before the screen is read, so Compose has laid out what changed in this round.
            drawFrame()
            val now = screenSignature()
            val requests = StandInServer.sharedLog().size
            // the app's loading overlay counts as not settled: on a busy machine its request may start late
            val loading = ::controller.isInitialized && activity.isLoading
            // Any change, a new server request, an open request, real work due on the looper, or
            // the loading overlay restarts the quiet period.
            if (now != last || requests != lastRequests || StandInServer.sharedInFlight() > 0 || (!looper.isIdle && !onlyFramesDue()) || loading) {
                last = now
                lastRequests = requests
                quietSince = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - quietSince >= quietMillis) {
                return
            }
        }
        // Reaching the limit only prints and throws nothing, so callers go on with whatever the
        // screen shows.
        println("[start-harness] the screen did not settle within $limitMillis ms")
    }

    /**
     * Whether the main looper's due messages are only the next frame (Choreographer's frame and the layout pass's
     * barrier): a screen whose views ask for a layout pass on every frame redraws for ever, and changes nothing
     * that the texts and windows compared above would show.
     */
    private fun onlyFramesDue(): Boolean {
        // Reflection into the hidden fields Message.next and MessageQueue.mMessages walks the main
        // queue as its linked list, in order of when each message is due.
        val next = android.os.Message::class.java.getDeclaredField("next").apply { isAccessible = true }
        var m = android.os.MessageQueue::class.java.getDeclaredField("mMessages").apply { isAccessible = true }
            .get(Looper.getMainLooper().queue) as android.os.Message?
        val now = android.os.SystemClock.uptimeMillis()
        // Only messages already due count; the list is sorted by time, so the walk stops at the
        // first future one.
        while (m != null && m.getWhen() <= now) {
            // A null target is a sync barrier, as the layout pass posts, and counts as part of a
            // frame; any handler other than Choreographer's frame handler means real work is due.
            if (m.target != null && m.target.javaClass.name != "android.view.Choreographer\$FrameHandler") return false
            m = next.get(m) as android.os.Message?
        }
        // An empty queue, or one with only frames and barriers due, counts as idle.
        return true
    }

    // A device draws a frame after each change, and Compose measures and lays out what changed as
    // it draws; Robolectric draws none by itself. The frame covers the whole window (recorded, not
    // painted): a view outside the canvas's clip is skipped, and would not lay out its changes.
    private fun drawFrame() = windows().forEach { w ->
        val picture = android.graphics.Picture()
        // A window not yet measured still gets a 1 by 1 recording canvas, so it is asked to draw;
        // the picture is then thrown away.
        w.draw(picture.beginRecording(maxOf(w.width, 1), maxOf(w.height, 1)))
        picture.endRecording()
    }

    /**
     * identityHashCode tells apart two windows of the same class, so one dialog replaced by
     * another of its type counts as a change.
     */
    private fun screenSignature(): List<String> =
        windows().map { "${it.javaClass.name}@${System.identityHashCode(it)}" } + visibleTexts()

    /** The shown windows' root views, bottom (the activity) to top (dialogs, popups). */
    fun windows(): List<View> = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }

    /** A visible text or content description with what tapping it does, and whether it is itself a control. */
    class Item(val text: String, val isDescription: Boolean, val clickable: Boolean = false, val click: (() -> Unit)?)

    /** Every visible text of [root] in drawing order: TextViews, content descriptions, Compose text. */
    fun items(root: View): List<Item> {
        val out = ArrayList<Item>()
        collect(root, out)
        return out
    }

    private fun collect(view: View, out: MutableList<Item>) {
        // A view entirely outside its window's visible area, such as a row scrolled away, is
        // skipped together with all its children.
        if (!view.isShown || !view.getGlobalVisibleRect(Rect())) return
        // A TextView with text gives its text and never its description; a blank one falls through
        // to its description, as any other view does.
        if (view is TextView && !view.text.isNullOrBlank())
            out.add(Item(view.text.toString().trim(), false, reactsToTap(view)) { clickView(view) })
        else if (!view.contentDescription.isNullOrBlank())
            out.add(Item(view.contentDescription.toString().trim(), true, reactsToTap(view)) { clickView(view) })
        // A Compose host adds its semantics tree here, and its View children are still walked
        // below.
        if (view is ViewRootForTest)
            collectSemantics(view.semanticsOwner.unmergedRootSemanticsNode, out)
        if (view is ViewGroup)
            // Children go in index order, the default drawing order. A child hidden whole under an
            // opaque later sibling, such as a full-screen overlay, is left out.
            for (i in 0 until view.childCount) if (!coveredBySibling(view, i)) collect(view.getChildAt(i), out)
    }

    // the view or a view around it takes a tap (a row of a list too)
    private fun reactsToTap(view: View) = generateSequence(view) { it.parent as? View }.any { it.isClickable || it.parent is android.widget.AbsListView }

    // a child that a later (drawn above) shown sibling with an opaque background covers whole
    private fun coveredBySibling(parent: ViewGroup, index: Int): Boolean {
        // Only later siblings are compared, because they draw above; the bounds are in the
        // parent's coordinates.
        val child = parent.getChildAt(index)
        return (index + 1 until parent.childCount).map { parent.getChildAt(it) }.any {
            // Only a background drawable that reports PixelFormat.OPAQUE hides a child, and the
            // sibling must enclose the child's whole rectangle. For example, a sibling at 0,0 to
            // 360,640 covers a child at 20,100 to 340,160.
            it.isShown && it.background?.opacity == android.graphics.PixelFormat.OPAQUE &&
                it.left <= child.left && it.top <= child.top && it.right >= child.right && it.bottom >= child.bottom
        }
    }

    private fun collectSemantics(node: SemanticsNode, out: MutableList<Item>) {
        // Nodes with no area are not listed, but their children still are, because the recursion
        // below sits outside this check.
        val bounds = node.boundsInWindow
        if (bounds.width > 0f && bounds.height > 0f) {
            // A node's texts are its Text entries plus its editable content, so a filled field
            // shows what was typed.
            val texts = node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
            // A node counts as clickable when it or any ancestor has an OnClick action, as a label
            // inside a button does.
            val clickable = generateSequence(node) { it.parent }.any { it.config.getOrNull(SemanticsActions.OnClick) != null }
            texts.filter { it.isNotBlank() }.forEach { out.add(Item(it.trim(), false, clickable) { clickNode(node) }) }
            // The description is read only from nodes without any text, so a button with both
            // reads as its text.
            if (texts.isEmpty())
                node.config.getOrNull(SemanticsProperties.ContentDescription)?.filter { it.isNotBlank() }
                    ?.forEach { out.add(Item(it.trim(), true, clickable) { clickNode(node) }) }
        }
        node.children.forEach { collectSemantics(it, out) }
    }

    // A tap lands on the view or on the nearest clickable view around it; a row of a list (a
    // spinner's drop-down too) is tapped through its list, as the list's touch handling does.
    private fun clickView(view: View) {
        // Climbs to the first clickable view. On the way, a view whose parent is a list is treated
        // as that list's row and clicked through the list instead.
        var v: View? = view
        while (v != null && !v.isClickable) {
            // a row of a list (a dialog's choices): the list's item click
            (v.parent as? android.widget.AbsListView)?.let { list ->
                val position = list.getPositionForView(v)
                // performItemClick gives the list's item-click listener the row, its adapter
                // position and its id, as a touch on the row would.
                list.performItemClick(v, position, list.getItemIdAtPosition(position))
                return
            }
            v = v.parent as? View
        }
        (v ?: view).performClick()
    }

    private fun clickNode(node: SemanticsNode) {
        var n: SemanticsNode? = node
        // Finds the nearest node that carries an OnClick action, the node itself or an ancestor.
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        // Failing that, a clickable node placed above or beside the label is used; with neither,
        // the tap fails and names the node's text.
        val action = n?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: buttonAbove(node)
            ?: throw AssertionError("\"${node.config.getOrNull(SemanticsProperties.Text)}\" is not clickable")
        action.invoke()
    }

    /** A Compose node and all the nodes under it. */
    private fun allNodes(x: SemanticsNode): List<SemanticsNode> = listOf(x) + x.children.flatMap { allNodes(it) }

    /** Whether a Compose node's own text is [text] (ignoring the spaces around either). */
    private fun showsText(node: SemanticsNode, text: String) =
        node.config.getOrNull(SemanticsProperties.Text)?.any { it.text.trim() == text.trim() } == true

    // a label under a button without text of its own: the clickable node just above the label (else beside it)
    private fun buttonAbove(node: SemanticsNode): (() -> Boolean)? {
        val b = node.boundsInWindow
        var root = node
        // Climbs to the root, so the search covers every node of this Compose host, not only the
        // label's own branch.
        while (root.parent != null) root = root.parent!!
        val clickable = allNodes(root).filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
        // Candidates lie wholly above the label (1 px of overlap allowed) and share some of its
        // width, and the smallest gap wins. With the label's top at 200, a button ending at 196
        // beats one ending at 120.
        return clickable.filter { it.boundsInWindow.bottom <= b.top + 1 && it.boundsInWindow.left < b.right && it.boundsInWindow.right > b.left }
            .minByOrNull { b.top - it.boundsInWindow.bottom }?.config?.getOrNull(SemanticsActions.OnClick)?.action
            // else a field without text beside its label (an empty drop-down): the clickable node to its right
            ?: clickable.filter { it.boundsInWindow.left >= b.right - 1 && it.boundsInWindow.top < b.bottom && it.boundsInWindow.bottom > b.top }
                .minByOrNull { it.boundsInWindow.left - b.right }?.config?.getOrNull(SemanticsActions.OnClick)?.action
    }

    /** The visible texts of every shown window, bottom to top; descriptions in [brackets]. */
    fun visibleTexts(): List<String> =
        windows().flatMap { items(it) }.map { if (it.isDescription) "[${it.text}]" else it.text }

    /**
     * Taps the first visible view showing [text] (exact, a control before a plain label, then ignoring case, then
     * containing it), looking in the top window first, [times] times in quick succession, and settles.
     * `#<id>` taps the first visible view with that resource id name (an image without text).
     */
    fun tap(text: String, times: Int = 1) {
        // Cleared on every tap, so after a tap on anything but an empty hinted field, typing goes
        // to the focused field.
        tappedField = null
        // A #name lookup bypasses the text list and searches the windows for a view id alone.
        val perWindow = if (text.startsWith("#")) listOf(listOfNotNull(viewById(text.removePrefix("#"))))
            else windows().reversed().map { items(it) }
        val items = perWindow.flatten()
        val target = text.trim()
        // Exact matches are looked for window by window from the top, a clickable one first within
        // each window. The case-ignoring and containing matches then search all windows together,
        // top window first, so tap("next") finds "Next" only when no exact "next" shows anywhere.
        val item = perWindow.firstNotNullOfOrNull { w -> w.filter { it.text == target }.let { same -> same.firstOrNull { it.clickable } ?: same.firstOrNull() } }
            ?: items.firstOrNull { it.text.equals(target, ignoreCase = true) }
            ?: items.firstOrNull { it.text.contains(target, ignoreCase = true) }
            ?: emptyField(target)
            ?: throw AssertionError("tap:$text - no visible view shows \"$text\"; visible: ${visibleTexts()}")
        // several taps come quickly one after another, as a finger taps
        repeat(times) { if (it > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150)); item.click?.invoke() }
        // Settles once after all the taps, not after each one.
        settle()
    }

    private fun viewById(name: String): Item? {
        fun find(v: View): View? = when {
            !v.isShown || !v.getGlobalVisibleRect(Rect()) -> null
            // Ids made at run time have no resource name, so getResourceEntryName throws for them
            // and runCatching turns that into no match.
            v.id != View.NO_ID && runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() == name -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        // Labelled with the same #name the caller passed, so tap's exact match picks it up.
        return windows().reversed().firstNotNullOfOrNull { find(it) }?.let { v -> Item("#$name", false, true) { clickView(v) } }
    }

    /** Types [text] into the focused text field, else into the first visible one, and settles. */
    fun type(text: String) {
        // A field chosen by a tap wins over whatever holds focus.
        val focused = tappedField ?: activity.currentFocus as? EditText
        // A focused field that is no longer shown is passed over for the first enabled field, top
        // window first.
        val field = focused?.takeIf { it.isShown } ?: windows().reversed().firstNotNullOfOrNull { firstEditText(it) }
        if (field != null) {
            field.requestFocus()
            // append adds to the text already there, as typing does, rather than replacing it.
            field.append(text)
        } else {
            // With no View field, the Compose fields of all windows are searched, a focused one
            // first.
            val node = windows().reversed().flatMap { composeRoots(it) }
                .flatMap { editableNodes(it.semanticsOwner.unmergedRootSemanticsNode) }
                .let { nodes -> nodes.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true } ?: nodes.firstOrNull() }
                ?: throw AssertionError("type:$text - no text field on screen")
            val old = node.config.getOrNull(SemanticsProperties.EditableText)?.text ?: ""
            // SetText replaces the whole content, so the old text is sent again with the new text
            // after it; for example, "ab" then type("c") sets "abc".
            node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(old + text))
        }
        settle()
    }

    private fun firstEditText(view: View): EditText? {
        if (!view.isShown) return null
        // Searches depth-first; the first enabled EditText wins, and disabled ones are passed
        // over.
        if (view is EditText && view.isEnabled) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) firstEditText(view.getChildAt(i))?.let { return it }
        return null
    }

    private fun composeRoots(view: View): List<ViewRootForTest> {
        if (!view.isShown) return emptyList()
        // The search stops at a Compose host; Views inside it are not looked for.
        if (view is ViewRootForTest) return listOf(view)
        if (view is ViewGroup) return (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        return emptyList()
    }

    private fun editableNodes(node: SemanticsNode): List<SemanticsNode> =
        (if (node.config.getOrNull(SemanticsActions.SetText) != null) listOf(node) else emptyList()) +
            node.children.flatMap { editableNodes(it) }

    /** Presses the back key on the top window, and settles. */
    fun back() {
        // The top window is the last shown one; when none is shown, the activity's decor view
        // takes the key.
        val top = windows().lastOrNull() ?: activity.window.decorView
        // Down and up are both sent, as one press on a device is.
        top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        settle()
    }

    /**
     * A camera scanner decodes [text]: the shown scanner (the ScannerView stand-in of stubs/java) that is
     * scanning hands it to the app's decode callback, as the camera would, and settles.
     */
    fun scan(text: String) {
        fun field(name: String) = de.klimek.scanner.ScannerView::class.java.getDeclaredField(name).apply { isAccessible = true }
        fun scanners(v: View): List<de.klimek.scanner.ScannerView> = when {
            !v.isShown -> emptyList()
            v is de.klimek.scanner.ScannerView -> listOf(v)
            v is ViewGroup -> (0 until v.childCount).flatMap { scanners(v.getChildAt(it)) }
            else -> emptyList()
        }
        // Takes the first scanner that is scanning, top window first; shown scanners that have
        // stopped are passed over.
        val scanner = windows().reversed().flatMap { scanners(it) }.firstOrNull { field("scanning").getBoolean(it) }
            ?: throw AssertionError("scan:$text - no scanner is scanning; visible: ${visibleTexts()}")
        val callback = field("onDecodedCallback").get(scanner) as de.klimek.scanner.OnDecodedCallback?
            ?: throw AssertionError("scan:$text - the scanner has no decode callback")
        // The decoded text goes to the callback directly, then settle lets the app react.
        callback.onDecoded(text)
        settle()
    }

    /**
     * The user answers the system's permission dialog with "Allow": what the app asked for last is granted and the
     * activity is told, as the system would, and settles.
     */
    fun allow() {
        // Answers the latest request only; earlier unanswered requests are not answered.
        val request = shadowOf(activity).lastRequestedPermission ?: throw AssertionError("allow - the app asked for no permission")
        // Granted on the application, so the app's later permission checks see it.
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        // Passes one PERMISSION_GRANTED per requested permission, in the request's order, with the
        // request's own code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { android.content.pm.PackageManager.PERMISSION_GRANTED })
        settle()
    }

    /** One step of -Dapp.steps: "tap:<text>", "type:<text>", "enter", "fill:<label>=<text>", "scroll:<text>", "back", "push:<id>", "scan:<text>" or "allow". */
    fun step(step: String) {
        val s = step.trim()
        when {
            // "tap:" cannot catch "taps:", whose fourth character is s, so the order of these two
            // branches does not matter.
            s.startsWith("tap:") -> tap(s.removePrefix("tap:"))
            s.startsWith("type:") -> type(s.removePrefix("type:"))
            s == "back" -> back()
            s.startsWith("push:") -> push(s.removePrefix("push:"))
            s.startsWith("scan:") -> scan(s.removePrefix("scan:"))
            s == "allow" -> allow()
            s == "enter" -> enter()
            // Splits at the first "=": "fill:Name=a=b" fills "Name" with "a=b". With no "=", the
            // whole rest is the label and the text is empty.
            s.startsWith("fill:") -> fill(s.removePrefix("fill:").substringBefore('='), s.substringAfter('=', ""))
            s.startsWith("scroll:") -> scroll(s.removePrefix("scroll:"))
            s == "swipe" -> swipe()
            // "location:40.7, -74.0" gives lat 40.7 and lon -74.0; parts after the second are
            // ignored, and fewer than two throw.
            s.startsWith("location:") -> s.removePrefix("location:").split(',').let { location(it[0].trim().toDouble(), it[1].trim().toDouble()) }
            s.startsWith("hold:") -> hold(s.removePrefix("hold:"))
            s.startsWith("check:") -> check(s.removePrefix("check:"))
            // The count comes before the first colon and the text is everything after it, so
            // "taps:3:a:b" taps "a:b" three times.
            s.startsWith("taps:") -> s.removePrefix("taps:").let { tap(it.substringAfter(':'), it.substringBefore(':').toInt()) }
            s.startsWith("beside:") -> tapBeside(s.removePrefix("beside:"))
            s.startsWith("marker:") -> tapMarker(s.removePrefix("marker:"))
            else -> throw IllegalArgumentException("unknown step \"$s\" (tap:<text>, taps:<n>:<text>, hold:<text>, type:<text>, enter, fill:<label>=<text>, scroll:<text>, back, push:<id>, scan:<text>, allow, swipe, location:<lat>,<lon>, check:<text>, beside:<text>, marker:<title>)")
        }
    }

    /** The shown windows drawn into a PNG (dialogs centred over the activity, as they show). */
    fun screenshot(file: File): File {
        val base = activity.window.decorView
        val metrics = activity.resources.displayMetrics
        // Before layout the decor view has no size, so the display's size is used.
        val width = if (base.width > 0) base.width else metrics.widthPixels
        val height = if (base.height > 0) base.height else metrics.heightPixels
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.BLACK)
        // With no shown window the decor view is drawn anyway, so the picture is never left blank.
        for (window in windows().ifEmpty { listOf(base) }) {
            val params = window.layoutParams as? WindowManager.LayoutParams
            // A dialog that dims behind it darkens everything drawn so far; for example, dimAmount
            // 0.6 gives black at alpha 153.
            if (window !== base && params != null && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0)
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            // save and restore keep each window's translation from carrying over to the next
            // window.
            canvas.save()
            if (window !== base)
                // Dialogs are centred, so a 600 px wide window on a 720 px canvas moves right by
                // 60.
                canvas.translate(((width - window.width) / 2).toFloat(), ((height - window.height) / 2).toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality argument has no effect.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /**
     * The toast count at the last newToast call; it starts at 0, so the first call reports any
     * toast shown before it.
     */
    private var toastsSeen = 0

    /** The text of the latest toast shown since the last call, or null. */
    fun newToast(): String? {
        val count = ShadowToast.shownToastCount()
        // An unchanged count means no new toast. After several new toasts only the latest text is
        // returned, so a count going from 2 to 4 skips the third.
        if (count == toastsSeen) return null
        toastsSeen = count
        return ShadowToast.getTextOfLatestToast()
    }

    companion object {
        /** -Dapp.content, else the sample content folder (stubs/content/sample). */
        fun defaultContent(): File =
            File(System.getProperty("app.content") ?: System.getProperty("app.content.default") ?: "stubs/content/sample").absoluteFile

        /**
         * A new start of the app's process: the parser, the builder and the coordinators (which keep the first
         * activity they are given) outlive a test in this JVM, and are made anew; a [freshInstall] drops the app's
         * files too.
         */
        fun newProcess(freshInstall: Boolean = false) {
            // The files directory comes from the activity the old coordinator holds, so this runs
            // before the reset below. When that lookup throws NullPointerException, nothing is
            // deleted.
            if (freshInstall) (try { TransactionCoordinator.getInstance().activity.filesDir } catch (e: NullPointerException) { null })
                ?.listFiles()?.forEach { it.deleteRecursively() }
            for (type in listOf(ManifestParser::class.java, ManifestBuilder::class.java, APICoordinator::class.java,
                    LocationCoordinator::class.java, NetworkCoordinator::class.java, TransactionCoordinator::class.java))
                // Each listed class must declare a static field named instance, or this throws
                // NoSuchFieldException; null is passed as the receiver, since a static field needs
                // none.
                type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    /**
     * A push notification opened by the user: ManifestActivity gets a new intent whose "message" extra is
     * [message], a MessageModel as JSON ({"pushID": …, "manifestOpen": {…}}) or just a push ID, and settles.
     */
    fun push(message: String) {
        // Text starting with { is read as a MessageModel through Moshi's reflective Kotlin
        // adapter. Anything else is taken as a bare push ID, with null for the second field.
        val model = if (message.trim().startsWith("{"))
            com.squareup.moshi.Moshi.Builder().add(com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory()).build()
                .adapter(com.norvario.core.models.MessageModel::class.java).fromJson(message)
        else com.norvario.core.models.MessageModel(message.trim(), null)
        // newIntent goes to the running activity, so launch must have come first.
        controller.newIntent(android.content.Intent(activity, ManifestActivity::class.java).putExtra("message", model))
        settle()
    }

    /**
     * Settles until [text] is visible, or the timeout: on a busy machine the app may still be
     * parsing what the server sent when a settle finds the screen quiet. A screen that never stops
     * changing (a sliding pager) is looked at every [stepMillis].
     */
    fun settleUntilShown(text: String, stepMillis: Long = timeoutMillis) {
        // The deadline is timeoutMillis from now, whatever stepMillis is. A settle may run past it
        // by up to stepMillis, and if the text never shows, this returns without failing.
        val end = System.currentTimeMillis() + timeoutMillis
        while (!visibleTexts().contains(text) && System.currentTimeMillis() < end) settle(stepMillis)
    }

    private fun editTexts(view: View): List<EditText> = when {
        !view.isShown -> emptyList()
        view is EditText -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { editTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The markers on the shown maps (MapViews, whose GoogleMap the maps stand-in CreatorImpl keeps), as added. */
    fun markers(): List<com.google.android.gms.maps.model.Marker> {
        fun maps(v: View): List<View> = when {
            !v.isShown -> emptyList()
            v is com.google.android.gms.maps.MapView -> listOf(v)
            v is ViewGroup -> (0 until v.childCount).flatMap { maps(v.getChildAt(it)) }
            else -> emptyList()
        }
        // CreatorImpl.markers gives each MapView's markers; here the windows are taken bottom
        // first.
        return windows().flatMap { maps(it) }.flatMap { com.google.android.gms.maps.internal.CreatorImpl.markers(it) }
    }

    /** Taps the marker titled [title] on a shown map (the map's marker click listener is told), and settles. */
    fun tapMarker(title: String) {
        // Of several visible markers with that title, the last one added is tapped.
        val marker = markers().lastOrNull { it.title == title && it.isVisible }
            ?: throw AssertionError("tapMarker - no marker \"$title\" among ${markers().map { it.title }}")
        com.google.android.gms.maps.internal.CreatorImpl.click(marker)
        settle()
    }

    /** Presses the keyboard's action key (search, go, done) in the focused text field of the top window, and settles. */
    fun enter() {
        // Uses the focused field of the top window, else its first shown EditText, checking window
        // by window from the top.
        val field = windows().reversed().firstNotNullOfOrNull { it.findFocus() as? EditText ?: editTexts(it).firstOrNull() }
            ?: throw AssertionError("enter - no text field on screen")
        // IME_MASK_ACTION keeps only the action bits of imeOptions and drops flags such as
        // IME_FLAG_NO_EXTRACT_UI.
        val action = field.imeOptions and android.view.inputmethod.EditorInfo.IME_MASK_ACTION
        // IME_ACTION_UNSPECIFIED (0) and IME_ACTION_NONE (1) become IME_ACTION_DONE; search, go
        // and the other actions are sent as set.
        field.onEditorAction(if (action > android.view.inputmethod.EditorInfo.IME_ACTION_NONE) action else android.view.inputmethod.EditorInfo.IME_ACTION_DONE)
        settle()
    }

    /** Swipes the shown pager (the top window's first ViewPager2) to its next page, as a finger would, and settles. */
    fun swipe() {
        fun pagers(v: View): List<androidx.viewpager2.widget.ViewPager2> = when {
            !v.isShown -> emptyList()
            v is androidx.viewpager2.widget.ViewPager2 -> listOf(v)
            v is ViewGroup -> (0 until v.childCount).flatMap { pagers(v.getChildAt(it)) }
            else -> emptyList()
        }
        val pager = windows().reversed().flatMap { pagers(it) }.firstOrNull()
            ?: throw AssertionError("swipe - no pager on screen; visible: ${visibleTexts()}")
        // A fake drag of 60 % of the pager's width to the left, toward the next page in a
        // left-to-right layout; ending the drag lets the pager settle on a page.
        pager.beginFakeDrag()
        pager.fakeDragBy(-pager.width * 0.6f)
        pager.endFakeDrag()
        settle()
    }

    /**
     * The user touches the text field labelled [label] (its hint or description, else the field that follows that
     * label's text, as a form's field under its title) and types [text] into it, and settles.
     */
    fun fill(label: String, text: String) {
        fun views(v: View): List<View> = if (!v.isShown) emptyList()
            else listOf(v) + (if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList())
        // Collects shown views in depth-first order, parents before children, top window first.
        val all = windows().reversed().flatMap { views(it) }
        // The label's index is the first TextView that is not a field and shows exactly the label.
        val at = all.indexOfFirst { it is TextView && it !is EditText && it.text.toString().trim() == label.trim() }
        val field = all.filterIsInstance<EditText>().firstOrNull {
            // A field whose hint or description matches, ignoring case, wins over any field found
            // by position.
            it.hint?.toString().equals(label.trim(), true) || it.contentDescription?.toString().equals(label.trim(), true)
        } ?: (if (at < 0) null else all.drop(at + 1).firstOrNull { it is EditText && it.isEnabled } as EditText?)
        if (field != null) {
            field.requestFocus()
            field.append(text)
            // settle returns Unit, so returning it ends the View case here.
            return settle()
        }
        // a Compose form: the first text field after the label's text, in drawing order
        val order = windows().reversed().flatMap { composeRoots(it) }.flatMap { allNodes(it.semanticsOwner.unmergedRootSemanticsNode) }
        val label0 = order.indexOfFirst { showsText(it, label) }
        // Takes the first node after the label's node that accepts SetText.
        val node = (if (label0 < 0) null else order.drop(label0 + 1).firstOrNull { it.config.getOrNull(SemanticsActions.SetText) != null })
            ?: throw AssertionError("fill:$label - no text field labelled \"$label\"; visible: ${visibleTexts()}")
        val old = node.config.getOrNull(SemanticsProperties.EditableText)?.text ?: ""
        // Appends as type does: SetText gets the old text with the new text after it.
        node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(old + text))
        settle()
    }

    /** The user scrolls the screen until the view showing [text] is on it, and settles. */
    fun scrollTo(text: String) {
        // A view scrolled out of sight is still found, because only isShown is checked here.
        fun find(v: View): TextView? = when {
            !v.isShown -> null
            v is TextView && v.text.toString().trim() == text.trim() -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        val view = windows().reversed().firstNotNullOfOrNull { find(it) }
            ?: throw AssertionError("scroll:$text - nothing on the screen shows \"$text\"")
        // Asks each scrolling parent to bring the view's whole rectangle on screen; true means at
        // once, without animation.
        view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
        settle()
    }

    /**
     * The device is at [lat], [lon] and the user has let the app use its location: the location
     * permissions are granted and the GPS provider reports the fix (Robolectric's location shadows).
     */
    fun location(lat: Double, lon: Double) {
        val app = RuntimeEnvironment.getApplication()
        // Both location permissions are granted on the application before any fix is reported.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        // one location service on a device: here each context the app holds (its coordinator keeps the process's first activity) has its own
        val contexts = listOfNotNull(app, runCatching { com.norvario.core.base.coordinators.LocationCoordinator.getInstance().activity }.getOrNull())
        // a device's fixes come a second or more apart, each stamped with the clock (listeners ask for 1 s at least)
        if (::controller.isInitialized) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // distinct drops a manager shared by both contexts, so that manager reports the fix only
        // once.
        for (manager in contexts.map { it.getSystemService(android.location.LocationManager::class.java) }.distinct()) {
            shadowOf(manager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
            shadowOf(manager).simulateLocation(android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lon; time = System.currentTimeMillis(); accuracy = 5f
                // The elapsed-realtime stamp comes from SystemClock, which the looper's idling has
                // moved on.
                elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
            })
        }
        // Before launch, only the permissions and fixes are set, and nothing settles.
        if (::controller.isInitialized) settle()
    }

    /**
     * A long press: a finger held for [millis] on the middle of the first visible View whose text holds [text] (top window
     * first), the touch going down the window's views as a device sends it, and settles.
     */
    fun hold(text: String, millis: Long = 5_000) {
        fun find(v: View): View? = when {
            !v.isShown -> null
            // The caller's text is trimmed but the view's is not, and any view containing the text
            // matches.
            v is TextView && v.text.contains(text.trim()) -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        // The window's root is kept with the view, so the touch enters at the root and travels
        // down as on a device.
        val (root, view) = windows().reversed().firstNotNullOfOrNull { w -> find(w)?.let { w to it } }
            ?: throw AssertionError("hold:$text - no visible view shows \"$text\"; visible: ${visibleTexts()}")
        // Window coordinates match the root view's, so the centre computed here is where the root
        // receives the touch.
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val down = android.os.SystemClock.uptimeMillis()
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0))
        // The looper's clock moves on by millis between down and up, so timed callbacks such as a
        // long-press check come due while the finger is down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        // Uses the same downTime as the press, with the event time millis later, so the up closes
        // that gesture.
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + millis, android.view.MotionEvent.ACTION_UP, x, y, 0))
        settle()
    }

    /**
     * Scrolls the shown lists and scroll views (top window first) down, half a view at a time, until [text] is
     * visible or none can scroll further, and settles.
     */
    fun scroll(text: String) {
        fun scrollables(v: View): List<View> = when {
            !v.isShown -> emptyList()
            // The first ViewGroup that can still scroll down is taken whole, and its children are
            // not searched.
            v is ViewGroup && v.canScrollVertically(1) -> listOf(v)
            v is ViewGroup -> (0 until v.childCount).flatMap { scrollables(v.getChildAt(it)) }
            else -> emptyList()
        }
        var turns = 0
        // Matching ignores case and part of a text is enough, unlike tap's first, exact pass.
        while (visibleTexts().none { it.contains(text.trim(), ignoreCase = true) }) {
            // Allows at most 40 scrolls, each half a view high, about 20 view heights in all; then
            // the search fails.
            val view = windows().reversed().flatMap { scrollables(it) }.firstOrNull()?.takeIf { turns++ < 40 }
                ?: throw AssertionError("scroll:$text - nothing shows \"$text\" or scrolls further; visible: ${visibleTexts()}")
            view.scrollBy(0, view.height / 2)
            // Idles and draws after each step, so rows brought into view are laid out before the
            // texts are read again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            drawFrame()
        }
        settle()
    }

    /** An empty text field that shows [hint] as its hint (top window first), as a tap target: the tap focuses it. */
    private fun emptyField(hint: String): Item? {
        fun find(v: View): EditText? = when {
            !v.isShown -> null
            // Only an empty field counts, and its hint need only contain the text, ignoring case.
            v is EditText && v.text.isEmpty() && v.hint?.toString()?.contains(hint, ignoreCase = true) == true -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        val field = windows().reversed().firstNotNullOfOrNull { find(it) } ?: return null
        // Reached only when no visible text matches. The tap focuses the field and records it, so
        // the next type goes there.
        return Item(hint, false) { field.requestFocus(); tappedField = field }
    }

    /** The text field a tap chose, where the next typing goes. */
    private var tappedField: EditText? = null

    /**
     * Taps the check box of the row that shows [text] (a check box has no text of its own to tap by), and settles;
     * a row shows the text in a view beside the box, within the same parent or the parent's parent.
     */
    fun check(text: String) {
        fun boxes(v: View): List<android.widget.CompoundButton> = when {
            !v.isShown -> emptyList()
            v is android.widget.CompoundButton -> listOf(v)
            v is ViewGroup -> (0 until v.childCount).flatMap { boxes(v.getChildAt(it)) }
            else -> emptyList()
        }
        // Hidden views are included here; the label filter below checks isShown itself.
        fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
        val label = windows().reversed().flatMap { views(it) }
            .firstOrNull { it is TextView && it.isShown && it.text.toString().trim() == text.trim() }
            ?: throw AssertionError("check:$text - no visible view shows \"$text\"; visible: ${visibleTexts()}")
        var row = label.parent as? ViewGroup
        // Climbs from the label's parent to the first ancestor that holds any shown
        // CompoundButton.
        while (row != null && boxes(row).isEmpty()) row = row.parent as? ViewGroup
        // singleOrNull fails the same way for a row with no box as for one with more than one.
        val box = row?.let { boxes(it).singleOrNull() } ?: throw AssertionError("check:$text - no check box in its row")
        box.performClick()
        settle()
    }

    /**
     * Taps the control without text of its own (an icon drawn in code, as a delete circle beside a card) nearest to the
     * Compose text [text], on the same screen, and settles.
     */
    fun tapBeside(text: String) {
        // Text or a description anywhere under a node disqualifies it, so a button with a labelled
        // child is not taken as an icon.
        fun hasText(x: SemanticsNode) = allNodes(x).any { it.config.getOrNull(SemanticsProperties.Text) != null || it.config.getOrNull(SemanticsProperties.ContentDescription) != null }
        // Only the first Compose host that shows the text, top window first, is searched.
        val nodes = windows().reversed().flatMap { composeRoots(it) }.map { allNodes(it.semanticsOwner.unmergedRootSemanticsNode) }
            .firstOrNull { root -> root.any { showsText(it, text) } }
            ?: throw AssertionError("beside:$text - no visible Compose text \"$text\"; visible: ${visibleTexts()}")
        val at = nodes.first { showsText(it, text) }.boundsInWindow.center
        // Picks the nearest by distance between centres: with the text centred at 100,200, an icon
        // at 300,200 (200 px) beats one at 100,500 (300 px). Zero-width nodes are left out.
        val button = nodes.filter { it.config.getOrNull(SemanticsActions.OnClick) != null && it.boundsInWindow.width > 0f && !hasText(it) }
            .minByOrNull { (it.boundsInWindow.center - at).getDistance() }
            ?: throw AssertionError("beside:$text - no control without text on its screen")
        // The OnClick action runs directly, without a touch event.
        button.config[SemanticsActions.OnClick].action?.invoke()
        settle()
    }
}
