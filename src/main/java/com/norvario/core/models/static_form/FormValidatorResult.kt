/*
 * Validation outcome: success, or an error carrying a message to display.
 */
package com.norvario.core.models.static_form

sealed class FormValidatorResult {

    data object Success : FormValidatorResult()

    data class Error(val message: String) : FormValidatorResult()
}
