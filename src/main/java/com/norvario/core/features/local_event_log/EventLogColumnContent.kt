/*
 * Composable column for one cached event log entry: each form field is drawn as a row through the
 * fragment, followed by the QR image when one exists, a QR button and a delete button. The QR
 * bitmap lives in a MutableState shared with the caller. QrGenerateAction and QrBitmapSetter both
 * write to it, and this column reads it, so any change is redrawn here. Deleting passes the whole
 * cached map back to the delete callback.
 */
package com.norvario.core.features.local_event_log

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.norvario.core.components.BasicSpacer
import com.norvario.core.models.static_form.FormItem

class EventLogColumnContent(
    private val formCacheData: Map<FormItem, String>,
    private val fragment: LocalEventLogEventFragment,
    private val qrBitmap: MutableState<Bitmap?>,
    private val generateQrCode: (Map<FormItem, String>) -> Bitmap,
    private val delete: (Map<FormItem, String>) -> Unit
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(columnScope: ColumnScope): Unit = with(columnScope) {
        Column(Modifier.padding(8.dp)) {
            for (row in formCacheData.entries) {
                fragment.CachedFormRow(row)
                BasicSpacer(6)
            }

            // The image is composed only while the state holds a bitmap, and FillWidth scales it
            // to the column width while keeping its aspect ratio.
            qrBitmap.value?.let { bitmap ->
                Image(
                    painter = BitmapPainter(bitmap.asImageBitmap()),
                    contentDescription = "QR Code",
                    modifier = Modifier.fillMaxWidth(),
                    contentScale = ContentScale.FillWidth
                )
            }

            BasicSpacer(6)
            fragment.LogQRButton(
                qrBitmap.value,
                remember { QrBitmapSetter(qrBitmap) },
                QrGenerateAction(generateQrCode, formCacheData, qrBitmap)
            )

            BasicSpacer(6)
            fragment.LogDeleteButton(LogDeleteAction(delete, formCacheData))
        }
    }
}
