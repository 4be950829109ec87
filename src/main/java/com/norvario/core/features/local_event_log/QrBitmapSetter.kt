/*
 * Callback that writes a bitmap, or null, into shared Compose state, which redraws every
 * composable reading it.
 */
package com.norvario.core.features.local_event_log

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

class QrBitmapSetter(
    private val qrBitmap: MutableState<Bitmap?>
) : (Bitmap?) -> Unit {
    override fun invoke(value: Bitmap?) {
        qrBitmap.value = value
    }
}
