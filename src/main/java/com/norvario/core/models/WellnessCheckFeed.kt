package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * A wellness check: its questions, the score from which the user is told to contact a health
 * provider, and the texts of the screens.
 */
data class WellnessCheckFeed(
    @field:Json(name = "content") val content: WellnessCheckContent?,
    @field:Json(name = "healthProviderSum") val healthProviderSum: Double = 0.0,
    @field:Json(name = "questions") val questions: List<WellnessCheckQuestion>?
) : Serializable

/**
 * The (HTML) texts of the wellness check screens and results.
 */
data class WellnessCheckContent(
    @field:Json(name = "contactHealthcareProvider_Secondary") val contactHealthcareProvider_Secondary: String?,
    @field:Json(name = "contactHealthcareProvider_SecondaryTitle") val contactHealthcareProvider_SecondaryTitle: String?,
    @field:Json(name = "contactHealthcareProvider_Summary") val contactHealthcareProvider_Summary: String?,
    @field:Json(name = "noTestNeeded_Secondary") val noTestNeeded_Secondary: String?,
    @field:Json(name = "noTestNeeded_SecondaryTitle") val noTestNeeded_SecondaryTitle: String?,
    @field:Json(name = "noTestNeeded_Summary") val noTestNeeded_Summary: String?,
    @field:Json(name = "wellnessCheckHistoryPlaceholder") val wellnessCheckHistoryPlaceholder: String?,
    @field:Json(name = "wellnessCheckHistoryPlaceholderTitle") val wellnessCheckHistoryPlaceholderTitle: String?,
    @field:Json(name = "wellnessCheckStatus") val wellnessCheckStatus: String?
) : Serializable

/**
 * One question: its (HTML) text, whether several choices may be picked, and its choices.
 */
data class WellnessCheckQuestion(
    @field:Json(name = "question") val question: String?,
    @field:Json(name = "multi") val multi: Boolean?,
    @field:Json(name = "choices") val choices: List<WellnessCheckChoice>?,
    // (HTML) text shown under the question
    @field:Json(name = "content") val content: String? = null
) : Serializable

/**
 * One choice: its text, the score it adds, and whether the user picked it.
 */
data class WellnessCheckChoice(
    @field:Json(name = "title") val title: String = "",
    @field:Json(name = "healthProviderScore") val healthProviderScore: Double = 0.0,
    var checked: Boolean = false
) : Serializable
