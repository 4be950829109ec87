package com.norvario.core.features.tagalong

import java.io.Serializable

/**
 * A tag-along session: its start date and end time as display text, the id others enter to
 * follow it, its dropped pins in the order they were dropped, and whether it has been closed.
 * Serializable because it travels in OCVArgs and is saved to tagAlong.txt.
 */
data class Trip(
    val date: String,
    var time: String,
    val sessionID: String,
    val pins: MutableList<DroppedPin>,
    var closed: Boolean
) : Serializable
