package com.norvario.core.models

/**
 * The single "detailButton" of a feature; same fields as a list entry.
 */
class SingleDetailButton(
    detailTitle: String?,
    detailBackgroundColor: String?,
    detailTextColor: String?,
    detailFeatureOrID: Any?,
    detailFormPassthroughFieldID: String?
) : DetailButtonsArrayItem(detailTitle, detailBackgroundColor, detailTextColor, detailFeatureOrID, detailFormPassthroughFieldID)
