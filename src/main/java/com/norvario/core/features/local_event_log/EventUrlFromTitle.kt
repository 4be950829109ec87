/*
 * Turns the view model's title-to-URL lookup into a plain String-to-String function.
 */
package com.norvario.core.features.local_event_log

class EventUrlFromTitle(private val viewModel: LocalEventLogViewModel) : (String) -> String {
    override fun invoke(title: String) =
        viewModel.getEventURLFromTitle(title)
}
