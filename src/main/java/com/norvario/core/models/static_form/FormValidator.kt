/*
 * A single-method check that turns a response string into a success or error result.
 */
package com.norvario.core.models.static_form

fun interface FormValidator {
    fun checkValidity(response: String): FormValidatorResult
}
