/*
 * Flattens the grouped form items into one list, in map iteration order with each list's order
 * kept and the keys dropped, and passes it to the view model's cacheEvent.
 */
package com.norvario.core.features.local_event_log

import com.norvario.core.models.static_form.FormItemHolder

class EventFormCacheHandler(
    private val viewModel: LocalEventLogEventViewModel
) : (Map<String, List<FormItemHolder>>) -> Unit {
    override fun invoke(formFields: Map<String, List<FormItemHolder>>) {
        viewModel.cacheEvent(formFields.values.flatten())
    }
}
