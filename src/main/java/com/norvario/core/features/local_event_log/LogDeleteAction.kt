/*
 * Binds a delete callback to one cached form map, so a no-argument click handler deletes that
 * entry.
 */
package com.norvario.core.features.local_event_log

import com.norvario.core.models.static_form.FormItem

class LogDeleteAction(
    private val delete: (Map<FormItem, String>) -> Unit,
    private val formCacheData: Map<FormItem, String>
) : () -> Unit {
    override fun invoke() {
        delete(formCacheData)
    }
}
