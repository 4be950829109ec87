/*
 * Draws a profile card with a bold heading row, an underlined Edit link, a divider and then one
 * line per saved profile answer. The Edit link runs the startEditing callback given to the
 * constructor. Each time the card composes, it reads the answers from an app-private file and
 * deserializes them as a map from form item to answer text. The file name joins the package name
 * with the URL-encoded feature and section names. If the read fails, the failure is logged and the
 * card shows only its heading and divider.
 */
package com.norvario.core.features.local_event_log

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.components.BasicSpacer
import com.norvario.core.error.OCVLog
import com.norvario.core.models.static_form.FormItem
import com.norvario.core.utility.getColor

import java.io.ObjectInputStream
import java.net.URLEncoder

class ViewProfileCardContent(private val startEditing: () -> Unit) {

    /**
     * Because this is an operator extension on ColumnScope, an instance is called like a function
     * inside a Column's content lambda.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier = Modifier.padding(6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "PROFILE",
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "Edit",
                    modifier = Modifier.clickable(onClick = startEditing),
                    color = Color(getColor("#0000FF")),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    textDecoration = TextDecoration.Underline
                )
            }
            HorizontalDivider(
                modifier = Modifier.padding(
                    top = 4.dp,
                    bottom = 6.dp
                ),
                thickness = 2.dp,
                color = MaterialTheme.colorScheme.outlineVariant
            )
            val coordinator = TransactionCoordinator.getInstance()
            // For example, package com.example.app gives com.example.app_LocalEventLog_Profile,
            // because encoding leaves these plain letters unchanged.
            val cacheFileName = coordinator.activity.packageName + "_" +
                    URLEncoder.encode("LocalEventLog", "UTF-8") + "_" +
                    URLEncoder.encode("Profile", "UTF-8")
            // Saved profile answers, or null when the cache can't be read
            val profile = try {
                // Both streams are closed by use, and any exception, such as a missing file or
                // content that is not a map, goes to the catch below.
                coordinator.activity.openFileInput(cacheFileName).use { fileStream ->
                    ObjectInputStream(fileStream).use { objectStream ->
                        objectStream.readObject() as Map<FormItem, String>
                    }
                }
            } catch (e: Exception) {
                // The failure is logged and null is returned, so the rest of the card still
                // renders.
                OCVLog.d(
                    "OCV - Caching Error",
                    "Couldn't read cache for " + URLEncoder.encode("LocalEventLog") +
                            "_" + URLEncoder.encode("Profile")
                )
                null
            }
            if (profile != null) {
                // Answer rows appear in the map's iteration order.
                for ((formItem, value) in profile) {
                    // Answers stored with pipe separators show as a comma list, so "Red|Blue"
                    // becomes "Red, Blue".
                    Text(
                        text = formItem.title +
                                ": " + value.replace("|", ", ")
                    )
                    BasicSpacer(2)
                }
            }
        }
    }
}
