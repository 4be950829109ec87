/*
 * Holds the settings for one app feature as read from JSON with Moshi. Each @field:Json annotation
 * ties a JSON key to a property, so a property can be renamed safely as long as the annotation's
 * name stays the same. Nearly every property is nullable because any key may be missing from the
 * payload. The translation map nests more FeatureObject values under string keys, so one object
 * can carry keyed variants of itself. Being java.io.Serializable lets whole instances, nested ones
 * included, go through Java serialization, which fails if a non-null referenced value such as a
 * SingleDetailButton is not serializable.
 */
package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

data class FeatureObject(

    @field:Json(name = "adsFeed")
    var adsFeed: String?,

    @field:Json(name = "analyticsName")
    var analyticsName: String?,

    @field:Json(name = "androidURL")
    var androidURL: String?,

    @field:Json(name = "appID")
    var appID: String?,

    @field:Json(name = "apprissRegistrationText")
    val apprissRegistrationText: String?,

    @field:Json(name = "apprissRegistrationFeatureID")
    val apprissRegistrationFeatureID: String?,

    @field:Json(name = "apprissRegistrationDetailFeatureID")
    val apprissRegistrationDetailFeatureID: String?,

    @field:Json(name = "apprissRegistrationDetailText")
    val apprissRegistrationDetailText: String?,

    @field:Json(name = "backgroundHex")
    var backgroundHex: String?,

    @field:Json(name = "buttonAlpha")
    var buttonAlpha: String?,

    @field:Json(name = "cc")
    var cc: List<String>?,

    @field:Json(name = "contactButtonText")
    val contactButtonText: String? = "Study Contacts",

    @field:Json(name = "detailButton")
    var detailButton: SingleDetailButton?,

    @field:Json(name = "detailButtons")
    var detailButtons: List<DetailButtonsArrayItem>?,

    @field:Json(name = "emptyDataTitle")
    var emptyDataTitle: String?,

    @field:Json(name = "emailBCC")
    var emailBCC: List<String?>?,

    @field:Json(name = "enableBiometrics")
    val enableBiometrics: Boolean = false,

    @field:Json(name = "notFavoritable")
    var notFavoritable: Boolean = false,

    var featureID: String? = null,

    @field:Json(name = "formAutofillFieldID")
    var formAutofillFieldID: String?,

    @field:Json(name = "formDetailID")
    var formDetailID: String?,

    @field:Json(name = "formSubmitButtonText")
    var formSubmitButtonText: String?,

    @field:Json(name = "fullImage")
    var fullImage: String?,

    @field:Json(name = "iconHex")
    var iconHex: String?,

    @field:Json(name = "image")
    var image: String?,

    @field:Json(name = "imageURL")
    var imageURL: String?,

    @field:Json(name = "inactiveImageURL")
    var inactiveImageURL: String?,

    @field:Json(name = "inactiveImageURLUseTint")
    var inactiveImageURLUseTint: Boolean = false,

    @field:Json(name = "message")
    var message: String?,

    @field:Json(name = "pinID")
    var pinID: String?,

    @field:Json(name = "popupID")
    var popupID: String?,

    @field:Json(name = "onboardingPopups")
    var onboardingPopups: List<String>?,

    @field:Json(name = "rememberPin")
    var rememberPin: Boolean = false,

    var hasCompletedPinProtect: Boolean = false,

    @field:Json(name = "signupURL")
    var signupURL: String?,

    @field:Json(name = "submenuID")
    var submenuID: String?,

    @field:Json(name = "subtypes")
    var subtypes: List<String?>?,

    @field:Json(name = "subject")
    var subject: String?,

    @field:Json(name = "textHex")
    var textHex: String?,

    @field:Json(name = "title")
    var title: String?,

    @field:Json(name = "translation")
    var translation: Map<String, FeatureObject>?,

    @field:Json(name = "type")
    var type: String?,

    @field:Json(name = "url")
    var url: String?

) : Serializable {

    // Empty instance: every field is null or false, including contactButtonText.
    constructor() : this(
        null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, false,
        false, null, null, null, null, null, null, null, null, null, false, null, null, null, null, false,
        false, null, null, null, null, null, null, null, null, null
    )
}
