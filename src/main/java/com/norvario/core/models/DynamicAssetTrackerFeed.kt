/*
 * Moshi-mapped feed of dropdowns, features, form fields and placeholder text.
 */
package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * When omitted at construction, features defaults to an empty map rather than null, and
 * showShareButton defaults to true.
 */
data class DynamicAssetTrackerFeed(
        @field:Json(name = "dropdowns") val dropdowns: Map<String, DATDropdown>? = null,
        @field:Json(name = "features") val features: Map<String, FeatureObject>? = mapOf(),
        @field:Json(name = "formFields") val formFields: DATFormFields? = null,
        @field:Json(name = "placeholderText") val placeholderText: String? = null,
        @field:Json(name = "showShareButton") val showShareButton: Boolean = true
) : Serializable
