/*
 * Holds nullable references to the views of one contact or header row, so an adapter can fill
 * whichever views the inflated layout has. The view type is kept for callers, and bindViews fills
 * every field in one pass.
 */
package com.norvario.core.features.contacts

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.norvario.core.R
import com.norvario.core.base.recycler.BaseViewHolder

/**
 * A row of [ContactsFragment]'s list: a contact (viewType 0, from contacts_item, contacts_bio_item
 * or contacts_iconcard_item) or a header (viewType 1, contacts_header, which has only the title).
 * Views a layout lacks stay null.
 */
class ContactsViewHolder(itemView: View, val viewType: Int) : BaseViewHolder(itemView) {

    var title: TextView? = null
    var jobTitle: TextView? = null
    var description: TextView? = null
    var address: TextView? = null
    var email: TextView? = null
    var phone: TextView? = null
    var fax: TextView? = null
    var website: TextView? = null
    var image: ImageView? = null
    // The action icons of an icon card
    var icons: LinearLayout? = null

    /**
     * Every id is looked up whatever the viewType, so one holder serves all four layouts and
     * callers must null-check each field before using it.
     */
    override fun bindViews() {
        title = findViewById(R.id.contact_title)
        jobTitle = findViewById(R.id.contact_job_title)
        description = findViewById(R.id.contact_description)
        address = findViewById(R.id.contact_address)
        email = findViewById(R.id.contact_email)
        phone = findViewById(R.id.contact_phone)
        fax = findViewById(R.id.contact_fax)
        website = findViewById(R.id.contact_website)
        image = findViewById(R.id.contact_image)
        icons = findViewById(R.id.contact_icons)
    }
}
