/*
 * Moshi-mapped login result with a required token and an optional refresh string.
 */
package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

data class DeveloperModeLoginModel(
        @field:Json(name = "token") val token: String,
        @field:Json(name = "refresh") val refresh: String?
): Serializable
