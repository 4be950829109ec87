/*
 * Gives every detail button one shape, whatever JSON it came from. Callers must check
 * detailFeatureOrID's runtime type before using it.
 */
package com.norvario.core.models

/**
 * A detail button under a page, pin or popup: its text and colours, the feature it runs (a
 * feature key String or a whole FeatureObject) and the form field that a form opened from it is
 * pre-filled into.
 */
interface DetailButton {
    val detailTitle: String?
    val detailBackgroundColor: String?
    val detailTextColor: String?
    val detailFeatureOrID: Any?
    val detailFormPassthroughFieldID: String?
}
