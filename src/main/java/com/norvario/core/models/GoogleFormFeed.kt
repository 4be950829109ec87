package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * A Google form: the form's feed URL and the sheet (id or sheet URL) that submissions go to.
 */
data class GoogleFormFeed(
    @field:Json(name = "sheetID") val sheetID: String = "",
    @field:Json(name = "url") val url: String = ""
) : Serializable
