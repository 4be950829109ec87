/*
 * Groups contact entries into six category Vectors, with a removal method per category and an
 * emptiness check across all six.
 */
package com.norvario.core.models

import java.io.Serializable
import java.util.Vector

/**
 * The user's emergency contacts, by category; cached as a whole.
 */
class MyInfoData : Serializable {
    var familyItems: Vector<InfoItem> = Vector()
    var medicalItems: Vector<InfoItem> = Vector()
    var insuranceItems: Vector<InfoItem> = Vector()
    var outOfTownItems: Vector<InfoItem> = Vector()
    var locationItems: Vector<InfoItem> = Vector()
    var importantNoItems: Vector<InfoItem> = Vector()

    /** True when no category holds an entry. */
    val isEmpty: Boolean
        get() = familyItems.isEmpty() && medicalItems.isEmpty() && insuranceItems.isEmpty() &&
                outOfTownItems.isEmpty() && locationItems.isEmpty() && importantNoItems.isEmpty()

    /**
     * remove relies on InfoItem's equals, which is identity because InfoItem overrides neither
     * equals nor hashCode. So only that same instance is removed: the first match goes, and
     * nothing happens when it is absent.
     */
    fun removeFamilyItem(item: InfoItem) { familyItems.remove(item) }
    fun removeMedicalItem(item: InfoItem) { medicalItems.remove(item) }
    fun removeInsuranceItem(item: InfoItem) { insuranceItems.remove(item) }
    fun removeOutOfTownItem(item: InfoItem) { outOfTownItems.remove(item) }
    fun removeLocationItem(item: InfoItem) { locationItems.remove(item) }
    fun removeImportantNoItem(item: InfoItem) { importantNoItems.remove(item) }
}
