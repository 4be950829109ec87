/*
 * Names three access dialog kinds: GONE, CODE and DEPARTMENT.
 */
package com.norvario.core.features.all_in_one

enum class AccessDialogType {
    GONE,
    CODE,
    DEPARTMENT,
}
