/*
 * Builds a Compose list of flash-card sections from FlashCardOptionsViewModel: one tappable card
 * per section with its card count, then a reset button. The loading spinner starts as the view is
 * created and stays up until the view model publishes at least one section. Until then nothing is
 * drawn. Tapping a card copies all sections into HashMap and ArrayList values and pushes
 * FlashCardGameFrag through FragmentCoordinator with the chosen section's name.
 */
package com.norvario.core.features.flash_card_game

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.components.BasicSpacer
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.ContactEntry
import com.norvario.core.models.viewModelProviderFactoryOf
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair

/**
 * Entry of the flash-card memorization game (feature type "65"): the sections of the contacts feed
 * ("All Sections" first), each opening FlashCardGameFrag on its cards, and a button that forgets the
 * progress of every section.
 *
 * Arguments: "url" (contacts feed), "title".
 */
class FlashCardOptionsFrag : OCVFragment() {

    /**
     * The view is a ComposeView built in onCreateView, so these layout and click hooks are left
     * empty.
     */
    override fun setLayoutID() {}

    override fun onViewInflated() {}

    override fun onClick(v: View?) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ComposeView {
        val composeView = ComposeView(requireContext())
        // The spinner is shown before any content exists and is hidden only from inside the
        // composition.
        mAct.startLoading()
        composeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        composeView.setContent {
            val url = arguments.get("url") as String
            // Keyed by url, so each contacts feed has its own view model in this owner; the
            // factory runs only when none exists yet for that key.
            val model = viewModel<FlashCardOptionsViewModel>(
                key = url,
                factory = viewModelProviderFactoryOf { FlashCardOptionsViewModel(mAct as ManifestActivity, url) }
            )
            // collectAsState redraws the content each time the view model's flow emits a new
            // section map.
            val sections by model.flashcardFeed.collectAsState()
            // An empty map draws nothing and keeps the spinner up.
            if (sections.isEmpty()) return@setContent
            // Runs on every composition that has sections, not only the first.
            mAct.stopLoading()
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(android.graphics.Color.parseColor("#EEEEEE")))
                    .verticalScroll(rememberScrollState())
                    .padding(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(text = "Choose a section", fontSize = 20.sp, modifier = Modifier.padding(8.dp))
                // Each map entry is split into the section name and its contacts, and the map's
                // iteration order sets the card order.
                sections.forEach { (section, contacts) ->
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { openGame(url, sections, section) },
                        shape = RoundedCornerShape(10.dp)
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(12.dp),
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Text(text = section, fontSize = 17.sp, modifier = Modifier.weight(1f))
                            // The count is the section's number of contacts, e.g. 12 entries show
                            // "12 cards".
                            Text(text = "${contacts.size} cards", fontSize = 14.sp, color = Color.Gray)
                        }
                    }
                    // A 5-unit gap separates consecutive section cards.
                    BasicSpacer(5)
                }
                BasicSpacer()
                // Every section name is handed to the view model, so the progress of all sections
                // is reset, not only that of the ones played.
                Button(
                    onClick = {
                        model.resetAllSectionsCache(url, sections.keys.toTypedArray())
                        mAct.displayToast("Progress reset for all sections")
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(android.graphics.Color.parseColor("#C44040")))
                ) {
                    Text(text = "Reset Progress", color = Color.White)
                }
            }
        }
        return composeView
    }

    /**
     * Every section is passed to the game, not only the chosen one; the chosen section travels by
     * name under "flashCardSection". This screen's header becomes the game's title.
     */
    private fun openGame(url: String, sections: Map<String, List<ContactEntry>>, section: String) {
        // The game reads the sections as a map of lists, so they travel as serializable copies.
        val parsedContacts = HashMap<String, ArrayList<ContactEntry>>()
        sections.forEach { (key, value) -> parsedContacts[key] = ArrayList(value) }
        // The game screen is pushed through FragmentCoordinator with this activity as its
        // coordinator.
        FragmentCoordinator.getInstance().newFragment(
            FlashCardGameFrag.newInstance(
                OCVArgs(
                    SerialPair("title", header),
                    SerialPair("url", url),
                    SerialPair("parsedContacts", parsedContacts),
                    SerialPair("flashCardSection", section),
                    // A chosen section (not the combined one) is shown as the cards' category.
                    SerialPair("customSectionsFlag", section != "All Sections")
                ), mAct
            )
        )
    }

    companion object {
        /**
         * Creates the fragment with its coordinator activity set and the OCVArgs stored under
         * "args" in its arguments bundle.
         */
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment = FlashCardOptionsFrag()
            fragment.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.setArguments(bundle)
            return fragment
        }
    }
}
