package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * A conference booth tracker: the URL of its booth contacts feed, the labels of the profile
 * fields, the code that verifies a profile, whether the state and verify rows are shown, and the
 * Google sheet that submissions are appended to.
 */
data class BoothTrackerFeed(
    @field:Json(name = "booths") val booths: String?,
    @field:Json(name = "countyParishTitle") val countyParishTitle: String?,
    @field:Json(name = "googleSheet") val googleSheet: GoogleSheet?,
    @field:Json(name = "jobTitle") val jobTitle: String?,
    @field:Json(name = "nameTitle") val nameTitle: String?,
    @field:Json(name = "profileVerifyCode") val profileVerifyCode: String?,
    @field:Json(name = "showState") val showState: Boolean?,
    @field:Json(name = "showVerify") val showVerify: Boolean?,
    @field:Json(name = "verifyTitle") val verifyTitle: String?,
    @field:Json(name = "workEmailTitle") val workEmailTitle: String?,
    @field:Json(name = "workPhoneTitle") val workPhoneTitle: String?
) : Serializable

/**
 * A Google sheet by its id.
 */
data class GoogleSheet(
    @field:Json(name = "sheetID") val sheetID: String?
) : Serializable
