/*
 * Unfavourites in order: clears the flag, drops the cached id, deregisters every cached push
 * channel, then re-sorts so the department moves below the favourites. With no pending department
 * it only closes the dialog.
 */
package com.norvario.core.features.all_in_one

import com.norvario.core.manifest.ManifestActivity

/**
 * Delete in the "Remove Department" dialog: unfavourites the department waiting for deletion the
 * same way the red remove button does, then closes the dialog.
 */
internal class DeleteFavoriteConfirmClick(
    private val vm: AllInOneViewModel,
    private val mAct: ManifestActivity
) : () -> Unit {
    override fun invoke() {
        val department = vm.departmentToDelete
        if (department != null) {
            department.isFavorite.value = false
            vm.removeFavoriteFromCache(department.id)
            vm.removePushRegistration(mAct, department, null)
            vm.sortDepartmentList()
        }
        vm.showDeleteDepartmentDialog.value = false
    }
}
