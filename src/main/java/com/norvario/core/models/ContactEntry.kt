/*
 * Models contacts for a list. A ContactsFeed maps each header name to its contacts. Each
 * ContactEntry is either a feed contact or a header row built with the one-argument constructor,
 * and type marks which. Rows can be written as CSV, with quoting so that commas and quotes inside
 * values survive.
 */
package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * Kind of a row in a contacts list.
 */
enum class ContactEntryType : Serializable {
    ITEM,
    HEADER
}

/**
 * One contact of a contacts feed, or (built with a header title) a section header row.
 */
class ContactEntry() : Serializable {
    @Json(name = "id") var id: String? = null
    /**
     * Non-null, so the CSV column always holds a quoted value. A title He said "hi" becomes "He
     * said ""hi""".
     */
    @Json(name = "title") var title: String = ""
    @Json(name = "jobTitle") var jobTitle: String? = null
    @Json(name = "description") var description: String? = null
    @Json(name = "address") var address: String? = null
    @Json(name = "email") var email: String? = null
    @Json(name = "phone") var phone: String? = null
    @Json(name = "secondary") var secondary: String? = null
    @Json(name = "fax") var fax: String? = null
    @Json(name = "website") var website: String? = null
    @Json(name = "image") var image: String? = null
    /**
     * Never read from or written to JSON, so every parsed contact starts as ITEM. Only the header
     * constructor sets HEADER.
     */
    @Json(ignore = true) var type: ContactEntryType = ContactEntryType.ITEM

    /**
     * A header row titled [headerTitle].
     */
    constructor(headerTitle: String) : this() {
        // A header row leaves every other field null, so its CSV line is the quoted title followed
        // by seven "" columns.
        title = headerTitle
        type = ContactEntryType.HEADER
    }

    /**
     * One CSV row in the column order Title, Job Title, Email, Phone, Fax, Address, Website,
     * Description; every value is quoted, a missing one is empty.
     */
    fun toStringCSV(): String =
        listOf(title, jobTitle, email, phone, fax, address, website, description)
            .joinToString(",") { "\"" + (it ?: "").replace("\"", "\"\"") + "\"" }
}

/**
 * A contacts feed: the group names in display order and the contacts of each group ("default"
 * is shown without a header).
 */
data class ContactsFeed(
    @field:Json(name = "headers") val headers: List<String> = listOf(),
    @field:Json(name = "entries") val entries: Map<String, List<ContactEntry>> = mapOf()
) : Serializable
