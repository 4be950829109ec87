/*
 * Holds one bill-pay account read from JSON by Moshi, with its balances, a due date and an
 * optional payment link.
 */
package com.norvario.core.features.nex_bill_pay

import com.squareup.moshi.Json

import java.io.Serializable

/**
 * It is Serializable, so the nested NexBillPayLastPayment must be Serializable too, and it is.
 */
data class NexBillPayAccount(
    @Json(name = "accountID") val accountID: String,
    @Json(name = "name") val name: String,

    @Json(name = "lastPayment") val lastPayment: NexBillPayLastPayment?,
    @Json(name = "previousBalance") val previousBalance: Double?,
    @Json(name = "currentBalance") val currentBalance: Double,
    @Json(name = "totalBalance") val totalBalance: Double,

    @Json(name = "dueDate") val dueDate: Int,
    @Json(name = "payNowUrl") val payNowUrl: String?,
) : Serializable
