package com.norvario.core.features.onboarding_popup

import com.norvario.core.models.PopupObject
import com.squareup.moshi.Json
import java.io.Serializable

/**
 * A feature's onboarding feed (int_<feature>OnboardingPopup(s).json), read through
 * APICoordinator.API.getStaticOnboardingFeed as `{"data":{"popups":[PopupObject, ...]}}`: the
 * pages OnboardingPopupContainer shows before it opens the feature.
 */
data class StaticOnboardingPopupFeed(
    @field:Json(name = "popups")
    val popups: List<PopupObject>
) : Serializable
