/*
 * Composable column content that shows a title taken from the first form section, then one text
 * line for each non-empty entry of the view model's last saved event. The entries are read from
 * lastEventSaved.value during composition, so the list reflects whatever that holder contains when
 * the column is drawn.
 */
package com.norvario.core.features.local_event_log

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvario.core.components.BasicSpacer
import com.norvario.core.models.static_form.FormFeed

class EventFormColumnContent(
    private val feed: FormFeed,
    private val viewModel: LocalEventLogEventViewModel
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope): Unit = with(columnScope) {
        Column(Modifier.padding(6.dp)) {
            // "Event" is used when sections is null or the first section's title is null.
            val title = feed.sections?.get(0)?.title ?: "Event"

            Text(
                text = title,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )

            BasicSpacer(6)

            val entries = viewModel.lastEventSaved.value.entries
            for (entry in entries) {
                // Entries whose value is an empty string produce neither a line nor a spacer.
                if (entry.value.isNotEmpty()) {
                    Text(
                        text = "${entry.key.title}: ${entry.value.replace("|", ", ")}"
                    )
                    BasicSpacer(2)
                }
            }
        }
    }
}
