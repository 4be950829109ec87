/*
 * Moshi-mapped wrapper holding an optional list of registration language terms.
 */
package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

data class InmateRegistrationLanguageFeed (
        @field:Json(name = "terms") val terms: List<InmateRegistrationLanguageModel>?,
) : Serializable
