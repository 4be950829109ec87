/*
 * Checks every field in the view model's data against its form item's rules. Only when every field
 * passes does it cache the completed form and go back to the equipment screen. It is a () -> Unit,
 * so it can be handed straight to a click handler. Each response is cast to String, so each
 * response must hold a String.
 */
package com.norvario.core.features.dynamic_asset_tracker

import androidx.compose.runtime.MutableState
import com.norvario.core.models.DATDataItem
import com.norvario.core.models.DATError
import com.norvario.core.models.DynamicAssetTrackerFeed
import kotlin.jvm.internal.Ref

class FormSubmitAction (
    private val viewModel: DynamicAssetTrackerViewModel,
    private val fragment: DynamicAssetTrackerFragment,
    private val feed: DynamicAssetTrackerFeed,
    private val imageURL: Ref.ObjectRef<MutableState<String>>,
    private val goToEquipmentScreen: () -> Unit
) : () -> Unit {
    override fun invoke() {
        var invalid = false

        for (item: DATDataItem in viewModel.data) {
            // Clearing first means an item's errors come only from this pass, and one item can
            // gather several errors.
            item.errors.clear()

            // Only optional == 0 marks a field as required; any other value makes it optional.
            if (item.formItem.optional == 0) {
                if ((item.response.value as String).isEmpty()) {
                    item.errors.add(DATError.REQUIRED_FIELD)
                    invalid = true
                }
            }

            // An empty required field is still length checked, so length 3 and "" gives both
            // REQUIRED_FIELD and TOO_SHORT.
            if (item.formItem.length != null && !(item.formItem.optional != 0 && (item.response.value as String).isEmpty())) {
                // A field with length 5 and the response "abc" gets TOO_SHORT; an empty optional
                // field is not length checked.
                if ((item.response.value as String).length < item.formItem.length!!) {
                    item.errors.add(DATError.TOO_SHORT)
                    invalid = true
                }
            }

            // This check runs even for empty optional fields; maxLength 4 with "abcde" gives
            // TOO_LONG.
            if (item.formItem.maxLength != null) {
                if ((item.response.value as String).length > item.formItem.maxLength!!) {
                    item.errors.add(DATError.TOO_LONG)
                    invalid = true
                }
            }
        }

        // Error present, prevent action
        if (invalid) {
            // The errors stay recorded on the items, and nothing is cached or navigated.
            return
        }

        // The MutableState holder itself is passed, not its current string.
        this.fragment.cacheCompletedForm(this.feed, this.viewModel.data, this.viewModel.editingItem, this.imageURL.element)
        this.goToEquipmentScreen()
    }
}
