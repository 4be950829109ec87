/*
 * Compose pieces and plain helpers for the asset tracker's equipment list, add screen and card
 * dialog. They share MutableStates owned by the caller. Tapping a card's edit action writes the
 * selected form into clickedCard, and the dialog reads it as state. The dialog's Edit fills the
 * view model through startEditing and then changes fragment.navigation, while Delete goes to the
 * fragment. On the add screen, imageURI holds the photo's URI string; the picker delegate writes
 * it, a tap empties it, and submit passes it on to FormSubmitAction.
 */
package com.norvario.core.features.dynamic_asset_tracker

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvario.core.components.BasicSpacer
import com.norvario.core.features.dynamic_asset_tracker.form_components.DATDisplayCard
import com.norvario.core.models.DATCompletedForm
import com.norvario.core.models.DynamicAssetTrackerFeed
import com.norvario.core.models.OCVImage
import com.norvario.core.transactions.ReturnDelegate
import kotlin.jvm.internal.Ref

/** The FABs of the equipment screen: share (when forms are cached) and add. */
@Composable
fun equipmentScreenFab(
    cachedCards: List<DATCompletedForm>?,
    frag: DynamicAssetTrackerFragment,
    feed: DynamicAssetTrackerFeed,
    model: DynamicAssetTrackerViewModel,
    goToAddScreen: () -> Unit
) {
    // When the feed turns sharing off, null is passed for the cached forms whether or not any
    // exist, which leaves out the share action.
    EquipmentScreenContent(
        cachedValues = if (feed.showShareButton) cachedCards else null,
        fragment = frag,
        feed = feed,
        viewModel = model,
        goToAddScreen = goToAddScreen
    )
}

/**
 * The equipment list: a card per cached form; the card's edit action selects it in
 * [clickedCard] (which opens the edit/delete dialog). With no forms, the feed's placeholder text.
 */
@Composable
fun equipmentScreenContent(
    cachedCards: List<DATCompletedForm>?,
    feed: DynamicAssetTrackerFeed,
    frag: DynamicAssetTrackerFragment,
    clickedCard: MutableState<DATCompletedForm?>,
    pad: PaddingValues
) {
    // A null list and an empty list both show the placeholder, and the early return keeps the
    // scrolling list out.
    if (cachedCards.isNullOrEmpty()) {
        Column(
            modifier = Modifier.fillMaxSize().padding(pad).padding(20.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Used when the feed supplies no placeholder text of its own.
            Text(
                text = feed.placeholderText ?: "No equipment yet. Tap + to add some.",
                fontSize = 16.sp,
                textAlign = TextAlign.Center
            )
        }
        return
    }
    // Scrolls, because nothing limits the number of cached cards.
    Column(
        modifier = Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        BasicSpacer(14)
        cachedCards.forEach { card ->
            DATDisplayCard(card, feed, frag.mAct) {
                clickedCard.value = card
            }
            BasicSpacer(14)
        }
        // Leaves room under the last card for the FABs.
        BasicSpacer(140)
    }
}

/** Shares the cached forms as text. */
class ContinueCachedFormAction(
    private val fragment: DynamicAssetTrackerFragment,
    private val cachedValues: List<DATCompletedForm>,
    private val feed: DynamicAssetTrackerFeed
) : () -> Unit {
    override fun invoke() {
        // Passes a new mutable copy, so shareCards does not get the caller's list.
        fragment.shareCards(cachedValues.toMutableList(), feed)
    }
}

/** Empties the form and opens the add screen. */
class StartNewFormAction(
    private val viewModel: DynamicAssetTrackerViewModel,
    private val goToAddScreen: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // The form is emptied before navigating, so the add screen opens blank; startNewForm also
        // silences back presses.
        viewModel.startNewForm()
        goToAddScreen()
    }
}

/** Receives the picked photo of the add screen into [imageURI]. */
fun imageUploadReturnDelegate(imageURI: MutableState<String>): ReturnDelegate<OCVImage> {
    // ImageReturnDelegate takes a holder instead of the state itself. The holder points at the
    // caller's state, so a picked image updates what the add screen shows.
    val ref = Ref.ObjectRef<MutableState<String>>()
    ref.element = imageURI
    return ImageReturnDelegate(ref)
}

/** A tap on the add screen's photo removes it, so another one can be picked. */
fun addScreenImageClicked(imageURI: MutableState<String>) {
    imageURI.value = ""
}

/** The add screen's photo. */
fun addScreenImageView(context: Context, imageURI: MutableState<String>): View {
    return ImageView(context).apply {
        adjustViewBounds = true
        scaleType = ImageView.ScaleType.FIT_START
        // adjustViewBounds with FIT_START keeps the photo's aspect ratio and aligns it to the top
        // left.
        setImageURI(Uri.parse(imageURI.value))
    }
}

/** Validates the add form and, when valid, caches it and returns to the equipment screen. */
fun addScreenSubmit(
    viewModel: DynamicAssetTrackerViewModel,
    frag: DynamicAssetTrackerFragment,
    feed: DynamicAssetTrackerFeed,
    imageURI: MutableState<String>,
    goToEquipmentScreen: () -> Unit
) {
    val ref = Ref.ObjectRef<MutableState<String>>()
    ref.element = imageURI
    // Wrapped in the same kind of holder; FormSubmitAction does the validating, caching and
    // navigating.
    FormSubmitAction(viewModel, frag, feed, ref, goToEquipmentScreen).invoke()
}

/** Closes the edit/delete dialog. */
fun itemActionDismiss(state: MutableState<DATCompletedForm?>) {
    // null is the value meaning no card is selected; a card tap in equipmentScreenContent replaces
    // it.
    state.value = null
}

/**
 * Whether [cached] is the stored copy of [old], the form being edited: same fields and image.
 * (The cache holds copies, so they are compared by content.)
 */
fun oldCacheEntryMatches(old: DATCompletedForm?, cached: DATCompletedForm): Boolean {
    if (old == null) return false
    // Two distinct objects with equal field lists and the same image path match. The same fields
    // with a different image path do not.
    return old.fields == cached.fields && old.imageFileLocation == cached.imageFileLocation
}

/**
 * The edit/delete dialog of a card. First mode: "Edit" opens the card in the add screen,
 * "Delete" asks for confirmation. Confirm mode: "Delete" removes the card, "Cancel" goes back.
 */
@Composable
fun itemActionDialogContent(
    color: Color,
    editButtonTitle: MutableState<String>,
    showDeleteConfirm: MutableState<Boolean>,
    deleteButtonTitle: MutableState<String>,
    dialogTitle: MutableState<String>,
    textColor: Color,
    viewModel: DynamicAssetTrackerViewModel,
    state: MutableState<DATCompletedForm?>,
    fragment: DynamicAssetTrackerFragment
) {
    Card(
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = color)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(dialogTitle.value, color = textColor, fontSize = 20.sp)
            BasicSpacer(14)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Card(
                    modifier = Modifier.clickable {
                        // The selected card is read when the click happens, not when the dialog
                        // was composed.
                        val item = state.value
                        if (item != null) {
                            // In confirm mode the first button deletes; otherwise it edits.
                            if (showDeleteConfirm.value) {
                                fragment.deleteDATItem(item)
                            } else {
                                // startEditing runs before navigation changes, so the next screen
                                // finds the form already filled.
                                viewModel.startEditing(item)
                                fragment.navigation.value = 1
                            }
                        }
                        // Both paths leave confirm mode and clear the selection. If no card is
                        // selected, the click only resets the dialog.
                        showDeleteConfirm.value = false
                        state.value = null
                    },
                    shape = RoundedCornerShape(10.dp)
                ) {
                    Text(editButtonTitle.value, modifier = Modifier.padding(12.dp))
                }
                Card(
                    modifier = Modifier.clickable {
                        // The first press enters confirm mode; pressed again, it leaves it.
                        showDeleteConfirm.value = !showDeleteConfirm.value
                    },
                    shape = RoundedCornerShape(10.dp)
                ) {
                    Text(deleteButtonTitle.value, modifier = Modifier.padding(12.dp))
                }
            }
        }
    }
}
