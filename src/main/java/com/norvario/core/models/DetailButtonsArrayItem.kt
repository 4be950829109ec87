/*
 * Holds one detail button parsed by Moshi and gives it value equality by hand, because an open
 * class cannot be a data class.
 */
package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * One entry of a "detailButtons" list. Open so that a single "detailButton" ([SingleDetailButton])
 * can stand wherever a list entry is expected.
 */
open class DetailButtonsArrayItem(
    @field:Json(name = "detailTitle") override val detailTitle: String?,
    @field:Json(name = "detailBackgroundColor") override val detailBackgroundColor: String?,
    @field:Json(name = "detailTextColor") override val detailTextColor: String?,
    @field:Json(name = "detailFeatureOrID") override val detailFeatureOrID: Any?,
    @field:Json(name = "detailFormPassthroughFieldID") override val detailFormPassthroughFieldID: String?
) : DetailButton, Serializable {

    /**
     * Compares exact runtime classes, so a subclass instance never equals a plain
     * DetailButtonsArrayItem even when all five fields match; this keeps equals symmetric between
     * the two.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || other.javaClass != javaClass) return false
        other as DetailButtonsArrayItem
        return detailTitle == other.detailTitle &&
                detailBackgroundColor == other.detailBackgroundColor &&
                detailTextColor == other.detailTextColor &&
                detailFeatureOrID == other.detailFeatureOrID &&
                detailFormPassthroughFieldID == other.detailFormPassthroughFieldID
    }

    /**
     * Combines the same five fields in the same order as equals, with null counting as 0, so equal
     * buttons hash alike; a button with every field null hashes to 0.
     */
    override fun hashCode(): Int {
        var result = detailTitle?.hashCode() ?: 0
        result = 31 * result + (detailBackgroundColor?.hashCode() ?: 0)
        result = 31 * result + (detailTextColor?.hashCode() ?: 0)
        // detailFeatureOrID is Any?, so its hash and equality come from whatever Moshi produced: a
        // String for a key, or a Map compared by content for a JSON object.
        result = 31 * result + (detailFeatureOrID?.hashCode() ?: 0)
        result = 31 * result + (detailFormPassthroughFieldID?.hashCode() ?: 0)
        return result
    }
}
