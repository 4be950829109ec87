package com.norvario.core.features.tagalong

import java.io.Serializable

/**
 * Serializable so it can be passed as a value in OCVArgs.
 */
enum class UserView: Serializable {
    SELF, //current user viewing their current trip
    ELSE, //someone else viewing another's current trip
    PREVIOUS //someone viewing a session in the "Previous Trips"
}
