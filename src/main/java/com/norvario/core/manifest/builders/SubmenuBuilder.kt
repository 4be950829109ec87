package com.norvario.core.manifest.builders

import android.view.View

import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy

/**
 * Vertical spacing pairs keyed by submenu component type. Types missing from this map have no
 * entry.
 */
val SUBMENU_SPACING_VALUES = mapOf(
    "feature" to SubmenuSpace(3,3),
    "hotButtons" to SubmenuSpace(3,3),
    "header" to SubmenuSpace(6,6),
    "textColumns" to SubmenuSpace(6,6),
    "image" to SubmenuSpace(6,3),
    "icons" to SubmenuSpace(4,0),
    "widget" to SubmenuSpace(3,3),
    "socialMediaView" to SubmenuSpace(6,6),
    "ticker" to SubmenuSpace(0,0),
    "foobar" to SubmenuSpace(0,0),
    "bodyText" to SubmenuSpace(6,6),
    "video" to SubmenuSpace(6,6),
    "audio" to SubmenuSpace(6,6),
    "featureList" to SubmenuSpace(3,3),
    "imageList" to SubmenuSpace(6,3),
    "horizontalImages" to SubmenuSpace(6,3)
)

/**
 * A [ViewCompositionStrategy] which disposes the composition of an [AbstractComposeView] whenever the view is
 * attached to or detached from a window.
 *
 * @see ViewCompositionStrategy.DisposeOnDetachedFromWindow
 */
val ViewCompositionStrategy.Companion.DisposeAbstractComposeViewOnAttachAndDetach: ViewCompositionStrategy get() = object : ViewCompositionStrategy {
    // Disposing on attach as well as detach means each re-attach starts from a fresh composition
    // instead of reusing the earlier one.
    override fun installFor(view: AbstractComposeView): () -> Unit {
        val listener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                view.disposeComposition()
            }
            override fun onViewDetachedFromWindow(v: View) {
                view.disposeComposition()
            }
        }
        view.addOnAttachStateChangeListener(listener)
        // The returned callback only unregisters the listener and does not dispose the composition
        // itself.
        return { view.removeOnAttachStateChangeListener(listener) }
    }
}
