/*
 * Holds one contact method of a map pin behind explicit getters and setters. All three fields
 * start as null, and any of them can be set back to null. So the kind, the label and the value may
 * each be absent independently.
 */
package com.norvario.core.models

import java.io.Serializable

/**
 * One way to contact a map pin (phone, email, link, Facebook page or Twitter handle): its label
 * and the number, address or handle.
 */
class ContactInfo : Serializable {
    enum class DataType {
        PHONE,
        EMAIL,
        LINK,
        FACEBOOK,
        TWITTER
    }

    /**
     * Stays null until setDataType is called, so a reader has no kind to go by before that.
     */
    private var dataType: DataType? = null
    private var name: String? = null
    private var data: String? = null

    fun getDataType(): DataType? = dataType
    fun setDataType(dataType: DataType?) { this.dataType = dataType }
    fun getName(): String? = name
    fun setName(name: String?) { this.name = name }
    fun getData(): String? = data
    fun setData(data: String?) { this.data = data }
}
