/*
 * Lists the fixed contact categories; declaration order sets each constant's ordinal.
 */
package com.norvario.core.models.enums

/**
 * The categories of the emergency contacts list.
 */
enum class InfoType {
    FAMILY,
    MEDICAL,
    INSURANCE,
    OUT_OF_TOWN,
    LOCATIONS,
    IMPORTANT_NUMBERS
}
