/*
 * Serializable form section holding an optional title and its ordered field items, mapped from
 * JSON.
 */
package com.norvario.core.models.static_form

import com.squareup.moshi.Json
import java.io.Serializable

data class FormSection(
    @Json(name = "fields")
    val fields: List<FormItem>,
    @Json(name = "title")
    val title: String?
) :
    Serializable
