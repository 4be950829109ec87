package com.norvario.core.features.all_in_one

import java.io.Serializable

/**
 * One push channel of an all in one public department, as cached under
 * ("AllInOnePublic", "CachedPushRegistrations"): the department it belongs to, the channel's name
 * in Push3, and whether the user is registered for it.
 */
data class AllInOnePublicPushConfig(
    val departmentID: String,
    val pushChannelName: String,
    var isRegistered: Boolean
) : Serializable
