/*
 * Shows the notes held by NotesViewModel in a Compose view and swaps to an editor for adding or
 * changing one. Two state holders drive the screen: adding picks between list and editor, and
 * optionsMenu holds the menu resource that onCreateOptionsMenu inflates after each
 * invalidateOptionsMenu call. Tapping a card copies its title and description into the view
 * model's text states and records it as editingCard before opening the editor. Save and delete act
 * on those states, clear editingCard and return to the list, and back in the editor does the same
 * without saving.
 */
package com.norvario.core.features.notes

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.components.BasicSpacer
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.viewModelProviderFactoryOf
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.OptionsMenuManager
import net.steamcrafted.materialiconlib.MaterialMenuInflater

class NotesFragment : OCVFragment() {
    /**
     * Assigned inside the composition, so it exists only after setContent has composed once; the
     * menu handlers and onBackPressed read it.
     */
    private lateinit var vm: NotesViewModel
    /**
     * Compose state, so flipping it recomposes the content between the list and the editor.
     */
    private val adding = mutableStateOf(false)
    /**
     * Starts as the add menu; navigateToAddScreen switches it to the save/delete menu, and
     * navigateToNotesScreen and the editor branch of onBackPressed switch it back.
     */
    private val optionsMenu = mutableIntStateOf(R.menu.menu_notes_add)

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            // The args go into the bundle as a Serializable under the key "args", and the host
            // activity is set directly on the new fragment.
            val noteFragment = NotesFragment()
            noteFragment.coordinatorAct = activity
            val notesBundle = Bundle()
            notesBundle.putSerializable("args", args)
            noteFragment.setArguments(notesBundle)
            return noteFragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): ComposeView {
        // Without this, onCreateOptionsMenu is not called and neither menu appears.
        setHasOptionsMenu(true)
        val composeView = ComposeView(requireContext())
        // Paired with stopLoading inside the composition, once the view model has been obtained.
        mAct.startLoading()
        composeView.setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
        )
        composeView.setContent {
            val factory = viewModelProviderFactoryOf { NotesViewModel() }
            // The fixed key makes later recompositions return the same instance, so the factory
            // only runs the first time.
            vm = viewModel(key = "NotesFeature", factory = factory)
            // This runs on every recomposition, so stopLoading is called again each time, not just
            // once.
            mAct.stopLoading()
            // Turns noteData into state, so adding, saving or deleting a note redraws the list.
            val notes = vm.noteData.collectAsState()
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 8.dp)
                    .then(
                        if (notes.value.isNotEmpty()) {
                            // Scrolling is added only when there are notes; the empty message
                            // relies on a bounded full-size column so that Arrangement.Center can
                            // place it mid-screen.
                            Modifier.verticalScroll(rememberScrollState())
                        } else {
                            Modifier
                        },
                    ),
            ) {
                // The activity's silenceBack flag is set on every editor composition and only
                // cleared again in the list branch of onBackPressed.
                if (adding.value) {
                    (mAct as ManifestActivity).silenceBack = true
                    Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                        BasicSpacer(8)
                        TextField(
                            value = vm.titleText.value,
                            onValueChange = {
                                vm.titleText.value = it
                            },
                            label = { Text("Title") },
                            colors = TextFieldDefaults.colors(
                                focusedContainerColor = Color.White,
                                unfocusedContainerColor = Color.White,
                                disabledContainerColor = Color.White,
                            ),
                            modifier = Modifier
                                .fillMaxWidth(),
                        )
                        BasicSpacer()
                        // minLines of 35 gives the description field a tall editing area even when
                        // it holds little text.
                        TextField(
                            value = vm.descText.value,
                            onValueChange = {
                                vm.descText.value = it
                            },
                            label = { Text("Description") },
                            minLines = 35,
                            colors = TextFieldDefaults.colors(
                                focusedContainerColor = Color.White,
                                unfocusedContainerColor = Color.White,
                                disabledContainerColor = Color.White,
                            ),
                            modifier = Modifier
                                .fillMaxHeight()
                                .fillMaxWidth(),
                        )
                    }
                } else {
                    // With an empty list the forEach below draws nothing, so this message is the
                    // only content.
                    if (notes.value.isEmpty()) {
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text("Tap 'Add' to add a new Note", fontSize = 20.sp, textAlign = TextAlign.Center)
                        }
                    }
                    notes.value.forEach {
                        NoteCardCompose(
                            it.title,
                            it.description,
                            it.editedTime,
                        ) {
                            // Loading the card into the shared text states and setting editingCard
                            // lets the editor show it and tells save or delete which note they act
                            // on.
                            vm.titleText.value = it.title
                            vm.descText.value = it.description
                            vm.editingCard.value = it
                            navigateToAddScreen()
                        }
                    }
                }
            }
        }
        return composeView
    }

    fun navigateToAddScreen() {
        adding.value = true
        optionsMenu.intValue = R.menu.menu_notes_save
        mAct.invalidateOptionsMenu()
    }

    private fun navigateToNotesScreen() {
        adding.value = false
        optionsMenu.intValue = R.menu.menu_notes_add
        mAct.invalidateOptionsMenu()
    }

    /**
     * Empty: the view comes from the ComposeView built in onCreateView.
     */
    override fun setLayoutID() {
    }

    override fun onViewInflated() {
    }

    override fun onClick(view: View?) {
    }

    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater,
    ) {
        // Both menus share this path; only the inflated resource and the handlers attached to it
        // differ.
        super.onCreateOptionsMenu(menu, inflater)
        // Resolves the theme's foregroundColor attribute and passes its raw data as the default
        // icon color.
        val resolveColor = TypedValue()
        mAct.theme.resolveAttribute(R.attr.foregroundColor, resolveColor, true)
        val color = resolveColor.data
        val materialMenuInflater = MaterialMenuInflater.with(context).setDefaultColor(color)
        materialMenuInflater.inflate(optionsMenu.intValue, menu)
        // Add menu: one item that opens an empty editor. Otherwise the editor menu wires delete
        // and save.
        if (optionsMenu.intValue == R.menu.menu_notes_add) {
            val optionsMenuItem = menu.findItem(R.id.menu_add)
            OptionsMenuManager.createMenuOptionItem(optionsMenuItem) {
                navigateToAddScreen()
            }
        } else {
            val optionsMenuItem = menu.findItem(R.id.menu_delete)
            OptionsMenuManager.createMenuOptionItem(optionsMenuItem) {
                // A new, unsaved note has no editingCard, so delete only discards the typed texts.
                if (vm.editingCard.value != null) {
                    vm.deleteNote()
                }
                vm.clearTexts()
                vm.editingCard.value = null
                navigateToNotesScreen()
            }
            val optionsMenuItem2 = menu.findItem(R.id.menu_save)
            OptionsMenuManager.createMenuOptionItem(optionsMenuItem2) {
                // The check is isEmpty, not blank: a title of a single space still saves, while
                // two empty fields show the toast and keep the editor open.
                if (vm.titleText.value.isEmpty() && vm.descText.value.isEmpty()) {
                    mAct.displayToast("Please add a title or a description to save the note")
                } else {
                    vm.saveNote()
                    vm.editingCard.value = null
                    navigateToNotesScreen()
                }
            }
        }
    }

    /**
     * In the editor, back closes it like navigateToNotesScreen, also clearing the texts and
     * editingCard, and returns false; in the list it hands the press to the activity and returns
     * true.
     */
    override fun onBackPressed(): Boolean {
        return if (adding.value) {
            adding.value = false
            optionsMenu.intValue = R.menu.menu_notes_add
            vm.clearTexts()
            vm.editingCard.value = null
            mAct.invalidateOptionsMenu()
            return false
        } else {
            (mAct as ManifestActivity).silenceBack = false
            mAct.onBackPressed()
            true
        }
    }
}
