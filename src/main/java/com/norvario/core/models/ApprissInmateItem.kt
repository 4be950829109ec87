/*
 * Holds one inmate entry from a JSON payload, with each property bound to its JSON key through
 * Moshi annotations. It is Serializable so it can be passed whole.
 */
package com.norvario.core.models

import com.squareup.moshi.Json

import java.io.Serializable

/**
 * images is the only non-null collection property. Apart from it, entryID, date and custodyStatus
 * are nullable fields bound to "_id", "date" and "custody_status_cd".
 */
data class ApprissInmateItem(
        @field:Json(name = "title") val title: String? = "Load Error",
        @field:Json(name = "content") val content: String?,
        @Json(name = "_id") val entryID: ApprissEntryID?,
        @field:Json(name = "inmateID") val inmateID: String?,
        @field:Json(name = "siteID") val siteID: String?,
        @field:Json(name = "agencyID") val agencyID: String?,
        @field:Json(name = "date") val date: ApprissInmateDate?,
        @Json(name = "custody_status_cd") val custodyStatus: String?,
        @field:Json(name = "images") val images: List<ApprissInmateImage>,
        @field:Json(name = "timeZone") val timeZone: String?,
        @field:Json(name = "chargeArray") val chargeArray: List<String>? = null
) : Serializable
