/*
 * Shows a flash card quiz over the contacts of one section, built with Compose inside a Fragment
 * rather than from an XML layout. onCreateView reads the section map and flags from the fragment
 * arguments and restores the already memorized contacts from FlashCardGameViewModel's cache. It
 * keeps the unmemorized ones in a remembered remainingContacts list. Two effects keep that list in
 * step with the memorized list and draw a new random card each time the card is turned back. The
 * Memorized button writes the whole list back to the cache, and a completion state opens the
 * end-of-game dialog.
 */
package com.norvario.core.features.flash_card_game

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.components.BasicSpacer
import com.norvario.core.models.ContactEntry
import com.norvario.core.models.viewModelProviderFactoryOf
import com.norvario.core.utility.OCVArgs
import java.io.Serializable

class FlashCardGameFrag : OCVFragment() {

    /**
     * The screen is the ComposeView returned by onCreateView, so these base-class hooks have no
     * work here.
     */
    override fun setLayoutID() {

    }

    override fun onViewInflated() {

    }

    override fun onClick(v: View) {

    }

    companion object {
        /**
         * JvmStatic lets Java callers reach this as FlashCardGameFrag.newInstance without going
         * through Companion.
         */
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            // The coordinator activity is attached before the arguments are set, and the OCVArgs
            // travel as one Serializable under the "args" key.
            val frag: BaseFragment = FlashCardGameFrag()
            frag.setCoordinatorAct(activity)
            val bundle = Bundle()
            // The cast fails with ClassCastException if the given OCVArgs does not implement
            // Serializable.
            bundle.putSerializable("args", args as Serializable)
            frag.setArguments(bundle)
            return frag
        }
    }

    /**
     * The loader is started before composition, and composition is what stops it, either on the
     * early return for a missing section or after state is set up.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ComposeView {
        val composeView = ComposeView(requireContext())
        mAct.startLoading()
        // Disposing on view tree lifecycle destruction ties the composition to the fragment's
        // view, so it is torn down when the view is destroyed rather than when the fragment is.
        composeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        composeView.setContent {
            // The ViewModel is keyed by feed url, falling back to "FlashGame", so each feed keeps
            // its own instance and cache in the store.
            val selectedFeedUrl = arguments.get("url") as String? ?: "FlashGame"
            val model: FlashCardGameViewModel = viewModel(key = selectedFeedUrl, factory = viewModelProviderFactoryOf { FlashCardGameViewModel() })
            val parsedContacts = arguments.get("parsedContacts") as Map<String, List<ContactEntry>>
            val selectedFeedUrl2 = arguments.get("url") as String
            val selectedSection = arguments.get("flashCardSection") as String
            // When flipped is false the card front shows the image and hints. When it is true the
            // title and the two answer buttons appear.
            val flipped = remember { mutableStateOf(false) }
            // Holds "defaultState" until the game is finished, then "gameCompleted", which
            // switches the counter text and shows the dialog.
            val gameStarted = remember { mutableStateOf("defaultState") }

            // Returning from setContent leaves the screen blank, so the loader is stopped before
            // returning because stopLoading below is never reached.
            val currentSection = parsedContacts[selectedSection] ?: run {
                mAct.stopLoading()
                return@setContent
            }
            // When true, the section name is shown as a category label beside the counter.
            val useSectionTitleAsCategory = arguments.get("customSectionsFlag") as Boolean
            // Remembered once, so recomposition does not refill it. It is a separate state list,
            // so removing cards from it leaves parsedContacts untouched.
            val remainingContacts = remember {
                currentSection.toMutableStateList()
            }
            // The total is taken from the full section, so it stays fixed while remainingContacts
            // shrinks.
            val totalNumberOfContacts = currentSection.size
            val firstFetch = remember { mutableStateOf(true) }
            // loadCache may yield null when nothing is stored, which is why every later use of
            // memorized handles null.
            val memorized = remember {
                mutableStateOf(model.loadCache(selectedFeedUrl2, selectedSection, firstFetch, remainingContacts.toMutableStateList()))
            }
            // If every contact is already memorized when composing, the game is marked complete at
            // once and the section's first contact only fills the card behind the dialog.
            val currentlySelectedContact = if (remainingContacts.isNotEmpty()) {
                remember { mutableStateOf(remainingContacts.first()) }
            } else {
                gameStarted.value = "gameCompleted"
                remember { mutableStateOf(currentSection.first()) } // placeholder
            }
            /**
             * Whenever we know how many contacts we already memorized,
             * we remove them from the initial contacts list.
             */
            LaunchedEffect(memorized.value?.size) {
                // do filtering
                val memorizedFilter: (ContactEntry) -> Boolean = { it in memorized.value ?: emptyList() }
                // With no memorized list the filter matches nothing. Otherwise each cached contact
                // is removed, so a restored game resumes with only unlearned cards.
                remainingContacts.removeIf(memorizedFilter)
            }

            // Each time the card is turned back, show one of the remaining cards
            LaunchedEffect(flipped.value) {
                // This effect also runs on first composition, because flipped starts false, so the
                // opening card is a random remaining contact rather than only the first. While the
                // card is face up nothing changes.
                if (!flipped.value && remainingContacts.isNotEmpty()) {
                    currentlySelectedContact.value = remainingContacts.random()
                }
            }
            // stop Loader After everything's initialised and loaded
            mAct.stopLoading()
            // View
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(android.graphics.Color.parseColor("#EEEEEE")))
                    .padding(horizontal = 10.dp), horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The label and the counter each take weight 1f, so when both are present they
                    // split the row evenly. Otherwise the counter takes the whole row.
                    if (useSectionTitleAsCategory) {
                        Text(
                            text = selectedSection,
                            modifier = Modifier
                                .fillMaxWidth(0.5f)
                                .weight(1f),
                            fontSize = 20.sp,
                            textAlign = TextAlign.Left
                        )
                    }
                    // Memorized count is total minus remaining, e.g. 10 contacts with 7 left reads
                    // "3/10 memorized". Once completed, it is pinned to the total because the last
                    // card may not yet have been removed.
                    Text(
                        text = if (gameStarted.value != "gameCompleted")
                            "${totalNumberOfContacts - remainingContacts.count()}/$totalNumberOfContacts memorized"
                        else
                            "$totalNumberOfContacts/$totalNumberOfContacts memorized",
                        modifier = Modifier
                            .fillMaxWidth(0.5f)
                            .weight(1f),
                        fontSize = 20.sp,
                        textAlign = TextAlign.Right
                    )
                }
                // The card column below fills 80% of the remaining height, and the whole card is
                // tappable to flip it.
                BasicSpacer(4)
                // Contact Image and its info
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(0.8f)
                        .clip(RoundedCornerShape(15.dp))
                        .background(Color.White)
                        .padding(5.dp)
                        .clickable { flipCard(flipped) },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The image is shown on both faces of the card, and only the title is hidden
                    // until the card is flipped.
                    AsyncImage(
                        model = currentlySelectedContact.value.image, contentDescription = "Flash Card Image", modifier = Modifier
                            .fillMaxHeight(0.65f),
                        alignment = Alignment.TopCenter, contentScale = ContentScale.Fit
                    )
                    // The title is the answer and appears only after the flip.
                    if (flipped.value) Text(text = currentlySelectedContact.value.title, modifier = Modifier, fontSize = 25.sp, textAlign = TextAlign.Center)
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(), verticalArrangement = Arrangement.Bottom, horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Job title and description, when present, are shown on the front too,
                        // serving as hints.
                        if (currentlySelectedContact.value.jobTitle != null)
                            Text(
                                text = "Job Title: ${currentlySelectedContact.value.jobTitle}",
                                modifier = Modifier.padding(vertical = 3.dp), fontSize = 15.sp, textAlign = TextAlign.Center
                            )
                        if (currentlySelectedContact.value.description != null)
                            Text(
                                text = "Description: ${currentlySelectedContact.value.description}",
                                modifier = Modifier.padding(vertical = 3.dp), fontSize = 15.sp, textAlign = TextAlign.Center
                            )
                    }
                }
                // If not flipped, then Instructor Text
                if (!flipped.value) {
                    // The empty area under the card is also clickable, so tapping anywhere below
                    // flips the card as well.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .clickable { flipCard(flipped) }, verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(text = "Tap Card to Flip")
                        Image(
                            painter = painterResource(id = R.drawable.fast_forward), contentDescription = "Flip Card Icon", modifier = Modifier
                                .size(30.dp)
                        )
                    }
                }
                // Else, show the 2 buttons
                else {
                    Row(
                        modifier = Modifier
                            .fillMaxHeight()
                            .fillMaxWidth()
                            .padding(5.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Unsure Colm
                        Column(
                            modifier = Modifier
                                .weight(0.5f)
                                .fillMaxWidth(0.5f),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Unsure only passes the flip state on. It neither adds to memorized
                            // nor writes the cache, so the contact stays in remainingContacts and
                            // can be drawn again.
                            Button(
                                onClick = {
                                    unsure(flipped)
                                }, modifier = Modifier
                                    .height(65.dp)
                                    .aspectRatio(1f), shape = CircleShape, colors = ButtonDefaults.buttonColors(containerColor = Color(
                                    android.graphics.Color.parseColor("#C44040")
                                ))
                            ) {

                            }
                            Text(text = "Unsure")
                        }
                        // Memorized Column
                        Spacer(Modifier.size(20.dp))
                        Column(
                            modifier = Modifier
                                .weight(0.5f)
                                .fillMaxWidth(0.5f),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The steps run in order. First the current contact is added, creating
                            // the list when none was cached. Then the whole list is cached. Then
                            // the card is turned back, which draws a new card.
                            Button(
                                onClick = {
                                    if (memorized.value == null) {
                                        memorized.value = mutableStateListOf(currentlySelectedContact.value)
                                    } else {
                                        memorized.value!!.add(currentlySelectedContact.value)
                                    }
                                    model.cache(selectedFeedUrl2, selectedSection, firstFetch, memorized.value!!.toList())
                                    flipped.value = false
                                    if (remainingContacts.count() <= 1) {
                                        gameStarted.value = "gameCompleted"
                                    }
                                },
                                modifier = Modifier
                                    .height(65.dp)
                                    .aspectRatio(1f), shape = CircleShape, colors = ButtonDefaults.buttonColors(containerColor = Color(
                                    android.graphics.Color.parseColor("#41C33F")
                                ))
                            ) {

                            }
                            Text(text = "Memorized")
                        }
                    }
                }
            }
            // This is the Win / Game completed screen. AlertDialog shows up once the game state is "gameCompleted".
            if (gameStarted.value == "gameCompleted") {
                // The dialog stays while gameStarted is "gameCompleted". Dismissing it goes to
                // gameOverDismissRequest, and its single button passes this fragment and the game
                // state to restartGame.
                AlertDialog(
                    onDismissRequest = {
                        gameOverDismissRequest()
                    },
                    confirmButton = { },
                    dismissButton = {
                        Button(
                            onClick = {
                                restartGame(this@FlashCardGameFrag, gameStarted)
                            }, modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp), colors = ButtonDefaults.buttonColors(
                                containerColor = Color.White
                            )
                        ) {

                        }
                    }, title = { }, text = { }, containerColor = Color(android.graphics.Color.parseColor("#EEEEEE"))
                )
            }
        }
        // The content lambda runs later, during composition, so only the configured view is
        // returned here.
        return composeView
    }
}
