/*
 * Stateless supplier of an optional string map that always returns null.
 */
package com.norvario.core.features.local_event_log

object EventFormEmptyFields : () -> Map<String, String>? {
    override fun invoke(): Map<String, String>? = null
}
