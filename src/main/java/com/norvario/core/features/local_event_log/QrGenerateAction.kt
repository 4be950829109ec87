/*
 * Generates a QR bitmap from the bound form data and stores it in shared Compose state, replacing
 * any earlier bitmap. Because the generator returns a non-null Bitmap, this never clears the
 * state.
 */
package com.norvario.core.features.local_event_log

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.norvario.core.models.static_form.FormItem

class QrGenerateAction(
    private val generateQrCode: (Map<FormItem, String>) -> Bitmap,
    private val formCacheData: Map<FormItem, String>,
    private val qrBitmap: MutableState<Bitmap?>
) : () -> Unit {
    override fun invoke() {
        qrBitmap.value = generateQrCode(formCacheData)
    }
}
