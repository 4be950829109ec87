package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * A vendor's contact card as read from their QR code.
 */
data class VendorScannerFeed(
    @field:Json(name = "name") val name: String?,
    @field:Json(name = "jobTitle") val jobTitle: String?,
    @field:Json(name = "county") val county: String?,
    @field:Json(name = "state") val state: String?,
    @field:Json(name = "workPhone") val workPhone: String?,
    @field:Json(name = "workEmail") val workEmail: String?
) : Serializable
