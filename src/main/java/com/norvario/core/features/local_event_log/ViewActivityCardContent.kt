/*
 * Draws the activities section inside a column: a bold heading, a divider, then one full-width
 * card per entry of eventFeeds, labelled with the entry's key. Tapping a card passes the key
 * through getEventURL and hands the result to fragment.startFormEditing. Cards follow the map's
 * iteration order.
 */
package com.norvario.core.features.local_event_log

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norvario.core.components.BasicSpacer
import com.norvario.core.models.static_form.FormFeed

/** Content of the activities card: a heading followed by one clickable card per event feed. */
@Composable
internal fun ColumnScope.ViewActivityCardContent(
  eventFeeds: Map<String, FormFeed>,
  fragment: LocalEventLogFragment,
  getEventURL: (String) -> String
) {
  Column(
      modifier = Modifier.padding(all = 6.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
  ) {
    Text(
        text = "ACTIVITIES",
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold
    )
    HorizontalDivider(
        modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
        thickness = 2.dp,
        color = MaterialTheme.colorScheme.outlineVariant
    )
    // Read once, before the loop, so every card uses the theme's primary color as its container
    // color.
    val backgroundColor: Color = MaterialTheme.colorScheme.primary
    // An empty map shows only the heading and divider.
    for (entry: Map.Entry<String, FormFeed> in eventFeeds.entries) {
      // Each card is 48 dp tall. Its click lambda captures this loop's entry, so each card opens
      // the URL built from its own key.
      Card(
          // Opens the event resolved from the entry's key
          modifier = Modifier.fillMaxWidth().height(48.dp).clickable(onClick = {
            fragment.startFormEditing(getEventURL(entry.key))
          }),
          shape = RoundedCornerShape(14.dp),
          colors = CardDefaults.cardColors(containerColor = backgroundColor)
      ) {
        // The row has a single child, so SpaceBetween puts the label at the start, and
        // CenterVertically centres it in the 48 dp height.
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
          Text(
              text = entry.key,
              fontSize = 16.sp,
              fontWeight = FontWeight.Bold
          )
        }
      }
      // Follows every card, including the last, so the list ends with a trailing gap.
      BasicSpacer(8)
    }
  }
}
