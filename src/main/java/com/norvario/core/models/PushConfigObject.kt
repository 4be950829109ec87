/*
 * Push settings mapped from JSON keys by Moshi; showPushWizard is true unless a value is passed.
 */
package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

data class PushConfigObject(
    @Json(name = "registerChannels")
    val registerChannels: List<String>?,

    @Json(name = "showPushWizard")
    val showPushWizard: Boolean = true
) : Serializable
