/*
 * Moshi-mapped feed naming the profile form URL and the loggable event forms.
 */
package com.norvario.core.features.local_event_log

import com.squareup.moshi.Json
import java.io.Serializable

data class LocalEventLogFeed(@Json(name = "profileFormURL") val profileFormURL: String, @Json(name = "events") val events: List<LocalEventLogFormFeed>) : Serializable
