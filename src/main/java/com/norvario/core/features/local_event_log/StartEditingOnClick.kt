/*
 * Wraps a no-argument callback in a function object whose invoke just calls it.
 */
package com.norvario.core.features.local_event_log

private class StartEditingOnClick(private val startEditing: () -> Unit) : () -> Unit {
  override fun invoke() {
    startEditing()
  }
}
