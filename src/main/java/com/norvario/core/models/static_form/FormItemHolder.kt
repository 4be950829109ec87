/*
 * Pairs a form item with Compose state: response reads that state's current value, while changes
 * go through the supplied setResponse callback.
 */
package com.norvario.core.models.static_form

import androidx.compose.runtime.MutableState
import java.io.Serializable

class FormItemHolder(
    val formItem: FormItem,
    private val internalResponse: MutableState<String>,
    val setResponse: (String) -> Unit,
) : Serializable {
    val response: String get() = internalResponse.value
}
