/*
 * Lays out the money lines of an account card under a thick black divider. Amounts are formatted
 * with CurrencyFormatter and the due date with DateFormatter. The pay link is handed to the
 * caller's openURL rather than opened here.
 */
package com.norvario.core.features.nex_bill_pay.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norvario.core.features.nex_bill_pay.NexBillPayAccount
import com.norvario.core.utility.CurrencyFormatter
import com.norvario.core.utility.DateFormatter

/**
 * The lower part of an account card, hidden while editing: what is due and by when, and the
 * "Pay Now" button that opens the account's payment page (only when the account has one).
 */
@Composable
fun NexCardLinks(
    account: NexBillPayAccount,
    openURL: (String) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Divider(
            modifier = Modifier.padding(vertical = 6.dp),
            thickness = 3.dp,
            color = Color.Black
        )

        // Copied into a local so the null check can smart-cast it. A null previous balance drops
        // only that line, while current charges, total due and due date always show.
        val previousBalance = account.previousBalance
        if (previousBalance != null) {
            NexBillPayBaseText(text = "Previous Balance: " + CurrencyFormatter.getCurrency(previousBalance))
        }
        NexBillPayBaseText(text = "Current Charges: " + CurrencyFormatter.getCurrency(account.currentBalance))
        NexBillPayBaseText(
            text = "Total Due: " + CurrencyFormatter.getCurrency(account.totalBalance),
            fontWeight = FontWeight.Bold
        )
        NexBillPayBaseText(text = "Due Date: " + DateFormatter.getSimpleNumericalDate(account.dueDate))

        // Read into a local for the same smart cast. Both null and "" count as no link, so no
        // button is drawn. The button's onClick passes the non-empty URL unchanged to openURL.
        val payNowUrl = account.payNowUrl
        if (!payNowUrl.isNullOrEmpty()) {
            Button(
                onClick = { openURL(payNowUrl) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32)),
                content = payNowButtonContent
            )
        }
    }
}
