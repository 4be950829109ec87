package com.norvario.core.features.local_event_log

import android.graphics.Bitmap

class QrButtonAction(
    private val qrBitmap: Bitmap?,
    private val updateQrCode: () -> Unit,
    private val setQrBitmap: (Bitmap?) -> Unit
) : () -> Unit {
    // Generates the QR code when none is shown, otherwise hides it
    override fun invoke() {
        // qrBitmap is captured at construction, so the toggle acts on the state as it was when the
        // button was built.
        if (qrBitmap == null) {
            updateQrCode()
        } else {
            setQrBitmap(null)
        }
    }
}
