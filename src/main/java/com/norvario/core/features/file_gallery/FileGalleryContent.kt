/*
 * Renders a scrollable file gallery that filters a shared feed of items by a search string held in
 * mutable state. The search bar writes into searchText, and each recomposition reads it together
 * with fileFeed to choose which cards to show. The fragment supplies card drawing, the activity
 * and an optional view model whose flag adds an image download dialog.
 */
package com.norvario.core.features.file_gallery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import com.norvario.core.components.BasicSpacer
import com.norvario.core.components.ComposeSearchBar
import com.norvario.core.manifest.ManifestActivity

internal class FileGalleryContent(private val fragment: FileGalleryFragment, private val subtypes: ArrayList<String>, private val searchText: MutableState<String>, private val fileFeed: State<List<FileGalleryItem>>) {
    @Composable
    fun BoxScope.Content() {
        Column(Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // The search bar is left out when subtypes contain either of these two strings.
            if (!subtypes.contains("hideSearch") && !subtypes.contains("noSearch")) ComposeSearchBar(activity = fragment.mAct as ManifestActivity, text = searchText)
            BasicSpacer(5)
            if (searchText.value.isNotEmpty()) {
                // Matching is a case-insensitive substring test, so "rep" matches "Report.pdf".
                // The message shows only when the search text is non-empty and no title matches.
                if (fileFeed.value.find { it.title.lowercase().contains(searchText.value.lowercase()) } == null) {
                    Text(text = "No Results Found", fontSize = 16.sp)
                }
            }
            fileFeed.value.forEach {
                // An empty search string matches every title, so all cards show when nothing is
                // typed.
                if (it.title.lowercase().contains(searchText.value.lowercase()))
                fragment.FileCard(fileGalleryItem = it, subtypes = subtypes)
            }
            // The loading text stays on screen for as long as the feed is empty.
            if (fileFeed.value.isEmpty()) {
                Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start) {
                    Text(text = "Loading...", modifier = Modifier.fillMaxSize(), fontSize = 25.sp, textAlign = TextAlign.Center)
                }
            }
        }
        // The dialog is drawn after the Column in the same BoxScope, so it sits above the list. It
        // is skipped when vm or its flag is null, or when the flag is false.
        fragment.vm?.imageDialogVisible?.let {
            if (it.value) {
                ImageDownloadViewDialog(mAct = (fragment.mAct as ManifestActivity), vm = fragment.vm!!)
            }
        }
    }
}
