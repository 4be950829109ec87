/*
 * A mutable, serializable model for one vendor-list row. Header rows use only name and header,
 * while contact rows fill the nullable fields. toStringCSV turns a contact into one export line.
 */
package com.norvario.core.features.vendor_scanner

import java.io.Serializable

/**
 * One row of the vendor list: a vendor contact, or (with [header]) the letter heading a group
 * of vendors, whose [name] is that letter or "#".
 * The list is cached as a Serializable, so every field must stay serializable.
 */
class VendorItem(var name: String = "", var header: Boolean = false) : Serializable {
    var title: String? = null
    var address: String? = null
    var phone: String? = null
    var email: String? = null
    var notes: String? = null
    var imageFilePath: String? = null

    /**
     * The vendor as a CSV row in the export's column order: Name, Job Title, Address, Phone,
     * Email, Notes. Every field is quoted (inner quotes doubled) so commas in a value stay in it.
     */
    fun toStringCSV(): String {
        // For example, name Ann with notes say "hi" and everything else null gives
        // "Ann","","","","","say ""hi""". imageFilePath and header are not exported.
        return listOf(name, title, address, phone, email, notes)
                .joinToString(",") { "\"" + (it ?: "").replace("\"", "\"\"") + "\"" }
    }

    companion object {
        /**
         * A fixed UID keeps cached lists readable after recompiling, as long as the fields stay
         * compatible.
         */
        private const val serialVersionUID = 1L
    }
}
