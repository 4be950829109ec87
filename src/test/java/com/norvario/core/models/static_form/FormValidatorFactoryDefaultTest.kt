/*
 * Unit-tests the validator that FormValidatorFactoryDefault picks for a FormItem as plain JUnit,
 * calling checkValidity on strings. The items differ only in type code, optional flag and length
 * bounds. The tests pin the order of the checks (required, then minimum, then maximum), show that
 * optional only skips the empty check, and check the fallback for an unknown type code.
 */
package com.norvario.core.models.static_form

import org.junit.Assert.assertEquals
import org.junit.Test

class FormValidatorFactoryDefaultTest {

    private val factory = FormValidatorFactoryDefault()

    /**
     * Defaults make a required field with no bounds; only the arguments named by each test vary.
     */
    private fun item(type: Int, optional: Int = 0, length: Int? = null, maxLength: Int? = null) = FormItem(
        elements = null, fieldID = "f", max = null, maxLength = maxLength, min = null,
        length = length, optional = optional, subtype = null, title = "Field", type = type
    )

    private fun check(item: FormItem, response: String) = factory.getValidator(item).checkValidity(response)

    @Test
    fun requiredTextFieldChecksEmptinessThenLengths() {
        val field = item(FormType.TEXT_FIELD.type, length = 3, maxLength = 5)
        assertEquals(FormValidatorResult.Error("Required Field"), check(field, ""))
        // With length 3 and maxLength 5: "ab" has 2 characters and fails the minimum, "abcdef" has
        // 6 and fails the maximum, and "abcd" has 4 and passes.
        assertEquals(FormValidatorResult.Error("Minimum length is 3 characters"), check(field, "ab"))
        assertEquals(FormValidatorResult.Error("Maximum length is 5 characters"), check(field, "abcdef"))
        assertEquals(FormValidatorResult.Success, check(field, "abcd"))
        // zero lengths set no bound
        assertEquals(FormValidatorResult.Success, check(item(FormType.TEXT_AREA.type, length = 0, maxLength = 0), "x".repeat(50)))
    }

    @Test
    fun optionalFieldAcceptsEmptyButStillChecksWhatIsTyped() {
        val field = item(FormType.TEXT_FIELD.type, optional = 1, length = 3)
        assertEquals(FormValidatorResult.Success, check(field, ""))
        // Optional only lets the empty response through; a typed value still meets the minimum
        // length.
        assertEquals(FormValidatorResult.Error("Minimum length is 3 characters"), check(field, "ab"))
        // any optional value but 1 keeps the field required
        assertEquals(FormValidatorResult.Error("Required Field"), check(item(FormType.DATE.type, optional = 2), ""))
    }

    @Test
    fun selectorsNeedAValueAndSwitchesAlwaysPass() {
        assertEquals(FormValidatorResult.Error("Required Field"), check(item(FormType.DROPDOWN.type), ""))
        assertEquals(FormValidatorResult.Success, check(item(FormType.DROPDOWN.type), "Option"))
        // A switch passes even when the response is empty, although the item is required.
        assertEquals(FormValidatorResult.Success, check(item(FormType.SWITCH.type), ""))
    }

    @Test
    fun unknownTypeCodeIsValidatedAsTextField() {
        // 5 is no form type: the item falls back to a text field, with its length rules
        assertEquals(FormValidatorResult.Error("Minimum length is 2 characters"), check(item(5, length = 2), "a"))
    }
}
