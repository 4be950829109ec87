/*
 * Lists the three states of the bill-pay feature: loading, biometric and visible.
 */
package com.norvario.core.features.nex_bill_pay

enum class NexBillPayState {
    LOADING,
    BIOMETRIC,
    VISIBLE,
}
