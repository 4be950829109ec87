/*
 * Moshi-mapped launch popup with accept text, a list of policy actions, a description and a title.
 */
package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * Every field except title has a default: the actions list holds four action identifiers, and
 * showOnce defaults to false.
 */
data class LaunchPopupObject(
        @field:Json(name = "acceptText") val acceptText: String = "I Accept",
        @field:Json(name = "actions") val actions: List<String> = listOf("ocvAccessibilityStatement", "ocvEULA", "ocvPII", "ocvPrivacyPolicy"),
        @field:Json(name = "description") val description: String = "Before you can continue, you must accept the below policies",
        @field:Json(name = "showOnce") val showOnce: Boolean = false,
        @field:Json(name = "title") val title: String?
): Serializable
