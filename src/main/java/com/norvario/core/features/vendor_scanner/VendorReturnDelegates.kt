/*
 * Callbacks handed back to VendorScannerFragment by the vendor screens and confirm dialogs. Each
 * one changes the fragment's rawVendors where needed and then calls onListUpdated to refresh the
 * list. The edit and note delegates ignore the received value and only refresh.
 */
package com.norvario.core.features.vendor_scanner

import com.norvario.core.transactions.ReturnDelegate

/** Receives a vendor entered by hand and adds it to the list. */
class ManualVendorReturnDelegate(private val fragment: VendorScannerFragment) : ReturnDelegate<VendorItem> {
    override fun receive(value: VendorItem) {
        // The new vendor is appended at the end of rawVendors.
        fragment.rawVendors.add(value)
        fragment.onListUpdated()
    }
}

/** Receives a vendor edited in place and refreshes (and caches) the list. */
class EditVendorReturnDelegate(private val fragment: VendorScannerFragment) : ReturnDelegate<VendorItem> {
    override fun receive(value: VendorItem) {
        fragment.onListUpdated()
    }
}

/** Receives a vendor whose note was changed and refreshes (and caches) the list. */
class AddNoteReturnDelegate(private val fragment: VendorScannerFragment) : ReturnDelegate<VendorItem> {
    override fun receive(value: VendorItem) {
        fragment.onListUpdated()
    }
}

/** On a confirmed "clear all", empties the vendor list. */
class ClearAllReturnDelegate(private val fragment: VendorScannerFragment) : ReturnDelegate<Boolean> {
    override fun receive(value: Boolean) {
        // A cancelled dialog (false) leaves the list untouched.
        if (value) {
            fragment.rawVendors.clear()
            fragment.onListUpdated()
        }
    }
}

/** On a confirmed delete, removes [item] from the vendor list. */
class RemoveVendorReturnDelegate(private val fragment: VendorScannerFragment, private val item: VendorItem) : ReturnDelegate<Boolean> {
    override fun receive(value: Boolean) {
        if (value) {
            // VendorItem doesn't override equals, so remove deletes this exact instance, not a
            // look-alike with the same fields.
            fragment.rawVendors.remove(item)
            fragment.onListUpdated()
        }
    }
}
