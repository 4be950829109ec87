/*
 * Moshi-mapped entry pairing an event's title with its form URL.
 */
package com.norvario.core.features.local_event_log

import com.squareup.moshi.Json
import java.io.Serializable

data class LocalEventLogFormFeed(@Json(name = "title") val title: String, @Json(name = "formURL") val formURL: String) : Serializable
