/*
 * Wraps a bill-pay response from JSON: an optional message, a list of accounts and strings naming
 * invalid accounts.
 */
package com.norvario.core.features.nex_bill_pay

import com.squareup.moshi.Json

import java.io.Serializable

/**
 * Every field defaults to null, and only message and accounts can be reassigned.
 */
data class NexBillPayFeed(
    @Json(name = "message") var message: String? = null,
    @Json(name = "accounts") var accounts: List<NexBillPayAccount>? = null,
    @Json(name = "invalidAccounts") val invalidAccounts: List<String>? = null,
) : Serializable
