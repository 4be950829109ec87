/*
 * Writes a received image's file path, as a string, into the image URL state held by the
 * reference, replacing any earlier value.
 */
package com.norvario.core.features.dynamic_asset_tracker

import androidx.compose.runtime.MutableState
import com.norvario.core.models.OCVImage
import com.norvario.core.transactions.ReturnDelegate
import kotlin.jvm.internal.Ref

class ImageReturnDelegate (
    private val imageURL: Ref.ObjectRef<MutableState<String>>
) : ReturnDelegate<OCVImage> {
    override fun receive(value: OCVImage) {
        imageURL.element.value = value.filePath.toString()
    }

    override fun error(error: String) {

    }
}
