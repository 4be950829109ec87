package com.norvario.core.features.nex_bill_pay.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Shared content of the "Pay Now" button, kept as a single instance so it is not
 * recreated on each recomposition.
 */
internal val payNowButtonContent: @Composable RowScope.() -> Unit = {
    NexBillPayBaseText(
        text = "Pay Now",
        isWhite = true,
        fontWeight = FontWeight.ExtraBold)
}
