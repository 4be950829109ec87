/*
 * Builds a LocalEventLogViewModel from the fragment's "url" argument and an API key string
 * resource.
 */
package com.norvario.core.features.local_event_log

import com.norvario.core.R

class CreateLocalEventLogViewModel(
    private val fragment: LocalEventLogFragment
) : () -> LocalEventLogViewModel {
    override fun invoke(): LocalEventLogViewModel {
        // The cast throws if the argument is missing or is not a String.
        val url = fragment.arguments.get("url") as String
        val apiKey = fragment.mAct.getString(R.string.aws_api_key)
        return LocalEventLogViewModel(url, apiKey)
    }
}
