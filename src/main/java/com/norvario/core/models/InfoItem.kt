/*
 * Holds one contact entry in mutable fields so it can be edited in place. image is fixed at
 * construction and is null when the entry has no picture.
 */
package com.norvario.core.models

import com.norvario.core.models.enums.InfoType
import java.io.Serializable

/**
 * One entry of the emergency contacts list (a person, provider, policy, place or number), or a
 * category header row. type is the relation; which other fields are used depends on the
 * category (itemType).
 */
class InfoItem(val image: OCVImage? = null) : Serializable {
    var title: String? = null
    /**
     * Set for a category header row rather than a contact entry.
     */
    var header: Boolean = false
    var itemType: InfoType? = null
    var type: String? = null
    var birthday: String? = null
    var address: String? = null
    var phone: String? = null
    var homePhone: String? = null
    var medInfo: String? = null
    var policyNo: String? = null
    var description: String? = null
}
