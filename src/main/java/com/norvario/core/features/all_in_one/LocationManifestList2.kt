/*
 * Fills a lazy column with the location list: an optional header, then each department as a
 * favorite or regular card, then trailing space. The firstNonFavorite index decides whether the
 * header appears and where the "Other Agencies" divider goes. Regular cards share the
 * selected-department and dialog-type states, which connects a tap on a card to the access-code
 * dialog.
 */
package com.norvario.core.features.all_in_one

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.norvario.core.components.BasicSpacer
import com.norvario.core.manifest.ManifestActivity

internal class LocationManifestList2(
    private val firstNonFavorite: Int,
    private val locations: List<AllInOneDepartment>,
    private val fragment: AllInOneFragment,
    private val isSearchOnly: Boolean,
    private val searchState: String,
    private val selectedDepartment: MutableState<AllInOneDepartment>,
    private val showAccessCodeDialog: MutableState<AccessDialogType>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // The header appears only for a nonzero index, e.g. three leading favorites give
        // firstNonFavorite 3 and a header, while 0 gives none.
        if (firstNonFavorite != 0) {
            lazyColumn.item {
                locationManifestHeader(fragment = fragment)
            }
        }

        if (locations.isNotEmpty()) {
            lazyColumn.itemsIndexed(locations) { index, location ->
                if (index == firstNonFavorite && index != 0) {
                    BasicSpacer(10)
                    Text(
                        modifier = Modifier.fillMaxWidth(0.9f),
                        text = "Other Agencies",
                        textAlign = TextAlign.Start
                    )
                    BasicSpacer(5)
                }
                // The card type follows each department's live isFavorite state rather than its
                // position, so marking one favorite elsewhere swaps its card on recomposition.
                if (location.isFavorite.value) {
                    LocationFavoriteManifestCard(
                        deptClass = location,
                        mAct = fragment.mAct as ManifestActivity,
                        newEditFlag = fragment.newEditFlag,
                        vm = fragment.vm!!
                    )
                } else {
                    // In search-only mode with an empty query a non-favorite draws nothing, though
                    // its slot in the list still exists.
                    if (isSearchOnly && searchState == "") {
                        // Search-only mode shows non-favorites only once a query is entered
                    } else {
                        LocationManifestCard(
                            department = location,
                            selectedDepartment = selectedDepartment,
                            showAccessCodeDialog = showAccessCodeDialog,
                            delegate = fragment.mAct as ManifestActivity,
                            newEditFlag = fragment.newEditFlag,
                            vm = fragment.vm!!
                        )
                    }
                }
            }
        }

        // This spacer is always added, even for an empty list, leaving fixed room below the last
        // card.
        lazyColumn.item {
            BasicSpacer(140)
        }

    }
}
