/*
 * Sorts contacts so titles that are empty or start with a non-letter come before lettered titles,
 * each group in case-insensitive order.
 */
package com.norvario.core.features.contacts

import com.norvario.core.models.ContactEntry
import java.util.Locale

/**
 * Orders contacts for the A-Z directory: titles that do not start with a letter (the "#"
 * section) come first, then the rest alphabetically, ignoring case.
 */
class ContactsComparator : Comparator<ContactEntry> {
    override fun compare(a: ContactEntry, b: ContactEntry): Int {
        val aLetter = a.title.isNotEmpty() && Character.isLetter(a.title[0])
        val bLetter = b.title.isNotEmpty() && Character.isLetter(b.title[0])
        // For "#1" against "Apple" only b is a letter, so this returns -1 and "#1" sorts first.
        if (aLetter != bLetter) return if (aLetter) 1 else -1
        return a.title.lowercase(Locale.ENGLISH).compareTo(b.title.lowercase(Locale.ENGLISH))
    }
}
