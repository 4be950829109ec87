/*
 * Wraps a no-argument delete callback; invoking the object simply runs it.
 */
package com.norvario.core.features.local_event_log

class DeleteButtonAction(
    private val delete: () -> Unit
) : () -> Unit {
    override fun invoke() {
        delete()
    }
}
