/*
 * Root of a form parsed by Moshi; sections is null when the JSON lacks a "sections" key.
 */
package com.norvario.core.models.static_form

import com.squareup.moshi.Json
import java.io.Serializable

data class FormFeed(
    @Json(name = "sections") val sections: List<FormSection>?
) : Serializable
