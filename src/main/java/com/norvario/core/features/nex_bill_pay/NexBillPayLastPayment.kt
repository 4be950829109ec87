/*
 * Holds the amount and date of an account's last payment, nested inside NexBillPayAccount.
 */
package com.norvario.core.features.nex_bill_pay

import com.squareup.moshi.Json

import java.io.Serializable

data class NexBillPayLastPayment(
    @Json(name = "amount") val amount: Double,
    @Json(name = "date") val date: Int,
) : Serializable
