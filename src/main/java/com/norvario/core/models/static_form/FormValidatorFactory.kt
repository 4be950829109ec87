/*
 * Supplies the validator to apply to a given form item.
 */
package com.norvario.core.models.static_form

interface FormValidatorFactory {
    fun getValidator(formItem: FormItem): FormValidator
}
