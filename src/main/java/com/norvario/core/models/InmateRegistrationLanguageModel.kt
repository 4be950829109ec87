/*
 * Moshi-mapped term entry with reference ids for glossary, category and term, plus scope, name,
 * description and two flags.
 */
package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * Every field is non-null with no default, so a JSON entry that lacks any of them cannot be
 * mapped.
 */
data class InmateRegistrationLanguageModel(
        @field:Json(name = "glossary_refid")val glossary_refid: String,
        @field:Json(name = "category_refid")val category_refid: String,
        @field:Json(name = "term_refid")val term_refid: String,
        @field:Json(name = "scope")val scope: String,
        @field:Json(name = "name")val name: String,
        @field:Json(name = "description")val description: String,
        @field:Json(name = "viewable")val viewable: Boolean,
        @field:Json(name = "mutable")val mutable: Boolean

) : Serializable
