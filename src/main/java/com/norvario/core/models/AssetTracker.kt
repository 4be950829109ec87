/*
 * Mutable holders for one inventory item and for its location, filled in field by field. Every
 * value except id starts as null, so readers must handle fields that are absent.
 */
package com.norvario.core.models

import java.io.Serializable
import java.util.Date

/**
 * One asset of the home inventory: name, description, purchase amount and date, serial number,
 * room, and up to three photos (file paths).
 */
class AssetTracker : Serializable {
    /**
     * 0 until it is assigned.
     */
    var id: Int = 0
    var itemName: String? = null
    var itemDescription: String? = null
    /**
     * Held as text; nothing here parses it or checks its range.
     */
    var itemAmount: String? = null
    var date: Date? = null
    var serialNumber: String? = null
    var roomName: String? = null
    var imageOneFilePath: String? = null
    var imageTwoFilePath: String? = null
    var imageThreeFilePath: String? = null
}

/**
 * The place the inventory belongs to: its title and address.
 */
class AssetTrackerLocation : Serializable {
    var id: Int = 0
    var locationTitle: String? = null
    var address: String? = null
}
