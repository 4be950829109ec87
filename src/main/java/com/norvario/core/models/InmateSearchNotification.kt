/*
 * Holds notification targets as mutable nullable fields. Each is null until the user supplies it,
 * so any subset may be set.
 */
package com.norvario.core.models

import java.io.Serializable

/**
 * Where the user wants inmate status notifications sent: an email address, a phone number for
 * voice calls and one for text messages.
 */
class InmateSearchNotification : Serializable {
    var email: String? = null
    var phoneVoice: String? = null
    var phoneSMS: String? = null
}
