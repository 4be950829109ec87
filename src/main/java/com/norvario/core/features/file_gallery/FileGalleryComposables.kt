/*
 * Holds the Compose pieces of the file gallery screen, each reaching the screen's view model
 * through the FileGalleryFragment it is given. The card's viewed flag is state owned by the caller
 * and passed in. The refresh and list functions only forward to the view model and to
 * FileGalleryContent.
 */
package com.norvario.core.features.file_gallery

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The inside of a file card: the file's title, its date and type, and a "viewed" checkbox. The
 * checkbox shares the card's viewed state; ticking it acts as a click on the card.
 */
@Composable
fun fileCardContent(
    fileGalleryItem: FileGalleryItem,
    subtypes: ArrayList<String>,
    fileViewedCheckBox: MutableState<Boolean>,
    fragment: FileGalleryFragment
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = fileGalleryItem.title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // The item's seconds value is formatted by the view model; with no view model there is
            // no date, and the date line is left out.
            val date = fragment.vm?.epochToFormattedDateTime(fileGalleryItem.date.sec)
            if (date != null) Text(text = date, fontSize = 12.sp)
            // The type is shown in capitals, e.g. "pdf" as "PDF".
            Text(text = fileGalleryItem.type.uppercase(), fontSize = 12.sp)
        }
        // checked reads the shared state, so the box changes only when the listener writes that
        // state.
        Checkbox(
            checked = fileViewedCheckBox.value,
            onCheckedChange = FileCardCheckedListener(fragment, fileViewedCheckBox, fileGalleryItem)
        )
    }
}

/** Pull-to-refresh: reloads the feed with the refresh spinner shown. */
fun fileGalleryRefresh(fragment: FileGalleryFragment) {
    // Passing true asks the view model to reload with its refresh indicator shown.
    fragment.vm?.refresh(true)
}

/** The gallery's list (search bar, file cards, image dialog); showTopBar holds the search text. */
@Composable
fun BoxScope.fileGalleryContent(
    fragment: FileGalleryFragment,
    subtypes: ArrayList<String>,
    showTopBar: MutableState<String>,
    feed: State<List<FileGalleryItem>>
) {
    // A new FileGalleryContent is built from these arguments on each call, and its Content is
    // drawn within this box.
    with(FileGalleryContent(fragment, subtypes, showTopBar, feed)) { Content() }
}
