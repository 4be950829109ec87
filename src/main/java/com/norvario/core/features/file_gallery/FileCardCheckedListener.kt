/*
 * Turns a checkbox's Boolean callback into a card click: the checked value is ignored, and the
 * viewed state and item go to the fragment's view model if one is set.
 */
package com.norvario.core.features.file_gallery

import androidx.compose.runtime.MutableState

internal class FileCardCheckedListener(
    private val fragment: FileGalleryFragment,
    private val fileViewedCheckBox: MutableState<Boolean>,
    private val fileGalleryItem: FileGalleryItem
): (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        fragment.vm?.onCardClicked(fileViewedCheckBox, fileGalleryItem)
    }
}
