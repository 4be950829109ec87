package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * Ticker tape of active pushes: the push channels whose active messages scroll by, and the feature
 * opened on tap. Its colours and default/override texts are the ticker* fields of the manifest or
 * of the submenu section.
 * (No file of the tree reads these fields yet.)
 */
data class Ticker(
    @field:Json(name = "channels") val channels: List<String>?,
    @field:Json(name = "featureID") val featureID: String?
) : Serializable
