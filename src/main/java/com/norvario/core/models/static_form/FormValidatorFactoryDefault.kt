/*
 * Picks a response validator for each form item by its type. Text fields check for emptiness and
 * length bounds, the selector-like types check only for emptiness, and switches always pass. Items
 * whose optional value equals 1 get their validator wrapped so that an empty response succeeds.
 * Text validators capture the item and read its length limits each time they run.
 */
package com.norvario.core.models.static_form

class FormValidatorFactoryDefault : FormValidatorFactory {
    override fun getValidator(formItem: FormItem): FormValidator {
        val default = when (formItem.formTypeEnum) {

            FormType.TEXT_FIELD, FormType.TEXT_AREA -> getDefaultTextValidator(formItem)
            /** Should we add check for the values list for values contained in the list? */
            FormType.TIME,
            FormType.DATE,
            FormType.DROPDOWN,
            FormType.RADIO_BUTTONS,
            FormType.DATE_TIME,
            FormType.GPS,
            FormType.SLIDER -> getDefaultSelectorValidator()

            /** Add actual validator when using SWITCH with required state */
            FormType.SWITCH -> {
                FormValidator { FormValidatorResult.Success }
            }
        }
        // Any optional value other than 1, including null, leaves the field required.
        return if (formItem.optional == 1) {
            default.optional()
        } else {
            default
        }
    }

    private fun getDefaultTextValidator(formItem: FormItem) = FormValidator { response ->

        val minLength = formItem.length

        val maxLength = formItem.maxLength

        when {
            // Emptiness is tested first, so an empty response reports Required Field even when a
            // minimum length is set.
            response.isEmpty() -> FormValidatorResult.Error("Required Field")
            // A null or zero bound skips its check. For example, with length 3 the response "ab"
            // fails with "Minimum length is 3 characters".
            minLength != null && minLength != 0 && response.length < minLength -> FormValidatorResult.Error(
                "Minimum length is ${minLength} characters"
            )
            maxLength != null && maxLength != 0 && response.length > maxLength -> FormValidatorResult.Error(
                "Maximum length is ${maxLength} characters"
            )
            else -> FormValidatorResult.Success
        }
    }

    private fun getDefaultSelectorValidator(): FormValidator = FormValidator {
        if (it.isEmpty()) {
            FormValidatorResult.Error("Required Field")
        } else {
            FormValidatorResult.Success
        }
    }
}
