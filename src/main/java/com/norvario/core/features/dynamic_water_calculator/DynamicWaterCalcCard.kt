package com.norvario.core.features.dynamic_water_calculator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norvario.core.components.BasicSpacer

    /**
     * Renders one water usage entry as a card. All values arrive preformatted as strings, and only
     * subtitle is optional; a null or empty subtitle drops both its text and its leading spacer.
     */
    @Composable
    fun DynamicWaterCalcCard(
        editFlag: Boolean,
        title: String,
        subtitle: String?,
        usage: String,
        total: String,
        date: String
    ) {
        // Merging descendants makes screen readers announce the whole card (title, subtitle,
        // usage, total and date) as one item rather than focusing each Text separately.
        Column(
            modifier = Modifier.semantics(mergeDescendants = true) {},
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // CARD
            Card(
                modifier = Modifier
                    .fillMaxWidth(if (editFlag) 0.88f else 1.00f)
                    .padding(horizontal = 10.dp, vertical = 0.dp)
                    .clip(shape = RoundedCornerShape(15.dp))
            )
            {
                // The Row fills the card width while the inner Column keeps its own 5.dp side
                // padding, so text never touches the rounded edges.
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Column(
                        modifier = Modifier
                            .padding(horizontal = 5.dp, vertical = 0.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // SPACER
                        BasicSpacer(5)
                        // TITLE
                        Text(
                            text = title,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // SUBTITLE
                        if (!subtitle.isNullOrEmpty()) {
                            // SPACER
                            BasicSpacer(5)
                            // SUBTITLE
                            Text(
                                text = subtitle.toString(),
                                fontSize = 15.sp
                            )
                        }
                        // SPACER
                        BasicSpacer(10)
                        // DATA
                        Text(
                            text = "Usage: $usage",
                            fontSize = 15.sp
                        )
                        // "$$total" is a literal dollar sign followed by the interpolated total,
                        // so total must not already carry a currency symbol.
                        Text(
                            text = "Total: $$total",
                            fontSize = 15.sp
                        )
                        // SPACER
                        BasicSpacer(10)
                        // DATE
                        Text(
                            text = date,
                            fontSize = 15.sp,
                            fontStyle = FontStyle.Italic
                        )
                        // SPACER
                        BasicSpacer(5)
                    }
                }
            }
            // SPACER
            BasicSpacer(10)
        }
    }
