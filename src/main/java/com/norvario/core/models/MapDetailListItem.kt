/*
 * Lets emails and links share one row layout by exposing a label and a value.
 */
package com.norvario.core.models

/**
 * A labelled value shown as a row of a map pin's detail list (a phone, an email, a link).
 */
interface MapDetailListItem {
    val itemName: String
    val value: String
}
