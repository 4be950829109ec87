package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * The login gate of the app. authType is "dropdown", "pinID", "cognito", "allInOnePublic" or
 * "allInOnePrivate" (anything else opens the manifest directly); pinID is checked against the PIN
 * service; subtypes hold flags such as "noQR" and "searchOnly". A "dropdown" login lists the
 * manifests the user picks from (the login screen's dropdown) before entering the PIN.
 */
data class LoginObject(
    @field:Json(name = "authType") val authType: String?,
    @field:Json(name = "deleteAccountFeature") val deleteAccountFeature: String?,
    @field:Json(name = "dropdown") val dropdown: List<LoginDropdownOption>? = null,
    @field:Json(name = "enableBiometrics") val enableBiometrics: Boolean = false,
    @field:Json(name = "footer") val footer: LoginFooter?,
    @field:Json(name = "listFooter") val listFooter: LoginListFooter?,
    @field:Json(name = "pinID") val pinID: String?,
    @field:Json(name = "requestAgency") val requestAgency: RequestAgencyObject?,
    @field:Json(name = "showDeleteAccount") val showDeleteAccount: Boolean?,
    @field:Json(name = "subtypes") val subtypes: List<String> = listOf()
) : Serializable

/**
 * One entry of a "dropdown" login: its title, the key of the manifest it opens, and the pinID its
 * PIN is checked against (the login's pinID when absent).
 */
data class LoginDropdownOption(
    @field:Json(name = "title") val title: String?,
    @field:Json(name = "manifestKey") val manifestKey: String?,
    @field:Json(name = "pinID") val pinID: String? = null
) : Serializable

/**
 * Footer under the login screen: an optional image (height in dp) whose tap runs the feature with
 * key footerImageAction, and one button per feature key.
 */
data class LoginFooter(
    @field:Json(name = "buttons") val buttons: List<String>?,
    @field:Json(name = "footerImage") val footerImage: String?,
    @field:Json(name = "footerImageAction") val footerImageAction: String?,
    @field:Json(name = "footerImageHeight") val footerImageHeight: Double?
) : Serializable

/**
 * Footer under the all-in-one department list; unlike [LoginFooter] its actions are full features.
 */
data class LoginListFooter(
    @field:Json(name = "buttons") val buttons: List<FeatureObject>?,
    @field:Json(name = "footerImage") val footerImage: String?,
    @field:Json(name = "footerImageAction") val footerImageAction: FeatureObject?,
    @field:Json(name = "footerImageHeight") val footerImageHeight: Double?
) : Serializable

/**
 * The "request an agency" prompt of a search-only all-in-one login.
 */
data class RequestAgencyObject(
    @field:Json(name = "buttonText") val buttonText: String?,
    @field:Json(name = "feature") val feature: FeatureObject?,
    @field:Json(name = "titleText") val titleText: String?
) : Serializable
