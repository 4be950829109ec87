/*
 * Holds one typed detail entry whose payload is either a plain string or a pair; each constructor
 * fills only one of them and leaves the other null.
 */
package com.norvario.core.models

import java.io.Serializable

class DetailItem : Serializable {
    var type: DetailType
    var value: String? = null
    var name: OCVPair<String?, String?>? = null

    constructor(type: DetailType, value: String?) {
        this.value = value
        this.type = type
    }

    constructor(type: DetailType, name: OCVPair<String?, String?>?) {
        this.name = name
        this.type = type
    }


    enum class DetailType : Serializable {
        PHONE,
        EMAIL,
        HEADER,
        LINK,
        FACEBOOK,
        TWITTER,
    }


}
