/*
 * Implements the dialog's dismiss action as a function object that only clears the view model's
 * dialog flag.
 */
package com.norvario.core.features.all_in_one

/**
 * Cancel in the "Remove Department" dialog (and dismissing it): closes the dialog; the department
 * stays a favourite.
 */
internal class DeleteFavoriteCancelClick(private val vm: AllInOneViewModel) : () -> Unit {
    override fun invoke() {
        vm.showDeleteDepartmentDialog.value = false
    }
}
