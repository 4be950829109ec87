/*
 * Wraps a validator so an empty response passes and any other response goes to it.
 */
package com.norvario.core.models.static_form

fun FormValidator.optional() = FormValidator {
    if (it.isEmpty()) FormValidatorResult.Success
    else this.checkValidity(it)
}
