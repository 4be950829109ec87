/*
 * Renders one bill-pay account as a white rounded card, with an optional delete control beside it.
 * The card shows the account number and name, then a last-payment section only when the account
 * has one. The caller-owned editFlag switches between two modes. While it is false, the card shows
 * its links, which receive openURL. While it is true, the links animate out and a red round button
 * animates in beside the card; tapping it calls delete. Reading editFlag.value here means each
 * flip recomposes both animated sections together.
 */
package com.norvario.core.features.nex_bill_pay.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norvario.core.components.BasicSpacer
import com.norvario.core.features.nex_bill_pay.NexBillPayAccount
import com.norvario.core.utility.CurrencyFormatter
import com.norvario.core.utility.DateFormatter

@Composable
fun NexCard(
    account : NexBillPayAccount,
    editFlag : MutableState<Boolean>,
    openURL : (String) -> Unit,
    delete : () -> Unit
)
{
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    )
    {
        // The weight lets the card take the row width left after the delete control is measured,
        // and SpaceBetween pushes the two apart.
        Card(
            modifier = Modifier.weight(0.90f),
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        )
        {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            )
            {
                NexBillPayBaseText(
                    text = "Account #: " + account.accountID,
                    fontWeight = FontWeight.Bold,
                    fontSize = 20.sp
                )

                Divider(
                    modifier = Modifier.padding(vertical = 6.dp),
                    thickness = 3.dp,
                    color = Color.Black
                )

                NexBillPayBaseText(
                    text = "Account Name:"
                )

                NexBillPayBaseText(
                    text = account.name
                )

                // Copying to a local val lets Kotlin smart-cast it to non-null inside the if,
                // which a property read may not allow. When it is null, neither the divider nor
                // the payment text is drawn, so the card ends after the name.
                val lastPayment = account.lastPayment
                if (lastPayment != null)
                {
                    Divider(
                        modifier = Modifier.padding(vertical = 6.dp),
                        thickness = 3.dp,
                        color = Color.Black
                    )

                    NexBillPayBaseText(
                        text = "Last Payment:"
                    )

                    // Amount and date form one string, so they wrap as a single text rather than
                    // two separate lines.
                    NexBillPayBaseText(
                        text = CurrencyFormatter.getCurrency( lastPayment.amount ) + " on " + DateFormatter.getSimpleNumericalDate( lastPayment.date )
                    )
                }

                // This uses the inverse of the flag that drives the delete button, so links and
                // button always have opposite targets, though both may briefly show while
                // animating.
                AnimatedVisibility( visible = !editFlag.value ) {
                    NexCardLinks(
                        account = account,
                        openURL = openURL
                    )
                }
            }
        }

        AnimatedVisibility( visible = editFlag.value ) {
            Row(
                modifier = Modifier.weight(0.10f),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            )
            {
                // Sets a gap between the card edge and the red button.
                BasicSpacer(size = 12)

                // requiredSize fixes the button at 32dp even if the surrounding row offers less.
                // The clip comes before background and clickable, so both the red fill and the
                // touch area follow the circle.
                Box(
                    modifier = Modifier
                        .requiredSize(32.dp)
                        .clip(CircleShape)
                        .background(Color.Red)
                        .clickable { delete() },
                    contentAlignment = Alignment.Center
                )
                {
                    // A white bar 20dp wide and 4dp thick, centred in the red circle, forms a
                    // minus sign, the only mark on the delete button.
                    Divider(
                        modifier = Modifier.width(20.dp),
                        thickness = 4.dp,
                        color = Color.White
                    )
                }
            }
        }
    }
}
