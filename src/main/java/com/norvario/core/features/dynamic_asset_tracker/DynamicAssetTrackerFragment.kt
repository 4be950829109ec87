/*
 * Shows a Compose asset tracker inside a fragment and keeps the user's completed forms in a file
 * cache. There are two screens: a list of cached forms and an add/edit form. The navigation flow
 * switches between them, and so do the back handler and the screen callbacks. Submitting a form
 * goes through cacheCompletedForm, which turns dropdown titles into option ids and then rewrites
 * the cached list. Deleting rewrites the same list, and sharing reads the cached forms and turns
 * their ids back into titles.
 */
package com.norvario.core.features.dynamic_asset_tracker

import android.content.Intent
import android.graphics.Color as AndroidColor
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FabPosition
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bugsnag.android.Bugsnag
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.components.BasicSpacer
import com.norvario.core.error.OCVLog
import com.norvario.core.features.dynamic_asset_tracker.form_components.DATFormComponent
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.DATCacheDisplayItem
import com.norvario.core.models.DATCompletedForm
import com.norvario.core.models.DATDataItem
import com.norvario.core.models.DynamicAssetTrackerFeed
import com.norvario.core.models.viewModelProviderFactoryOf
import com.norvario.core.utility.OCVArgs
import java.io.ObjectInputStream
import java.net.URLEncoder
import kotlinx.coroutines.flow.MutableStateFlow
import androidx.compose.runtime.MutableState

/**
 * Hosts both screens in one ComposeView and holds the navigation state that the back handler and
 * the screen callbacks share.
 */
class DynamicAssetTrackerFragment : OCVFragment() {

    /**
     * Screen selector: 0 shows the equipment list and 1 shows the add form. No other value is
     * given a screen, so any other value composes nothing.
     */
    val navigation = MutableStateFlow(0)
    /**
     * Shared coordinator used to load, cache and take images. Every cache read and write in this
     * fragment goes through it under the "DAT" group.
     */
    private val transactionCoordinator = TransactionCoordinator.getInstance()

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            // Builds the fragment, attaches the coordinator activity and passes the args as a
            // Serializable under "args", so they survive through the fragment arguments bundle.
            val frag = DynamicAssetTrackerFragment()

            frag.setCoordinatorAct(activity as CoordinatorActivity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            frag.setArguments(bundle)
            return frag as BaseFragment
        }
    }

    override fun setLayoutID() {
    }

    override fun onViewInflated() {
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): ComposeView {

        // The view is built entirely in Compose. The returned ComposeView replaces any inflated
        // layout, which is why setLayoutID and onViewInflated are empty.
        return ComposeView(requireContext()).apply {
            // Disposes the composition when the view tree's lifecycle is destroyed, so the content
            // lives as long as the fragment's view rather than the window attachment.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {

                // The view model is keyed by the "url" argument, so each distinct url gets its own
                // DynamicAssetTrackerViewModel instance within the same store.
                val viewModel = viewModel<DynamicAssetTrackerViewModel>(
                    key = (arguments?.get("url") as String),
                    factory = viewModelProviderFactoryOf {
                        DynamicAssetTrackerViewModel(this@DynamicAssetTrackerFragment)
                    }
                )

                // Recomposes whenever the view model publishes a new feed. Until formFields is
                // present, nothing is drawn.
                val feed by viewModel.datFeed.collectAsState()
                if (feed.formFields == null) {
                    // empty feed
                    return@setContent
                }

                // Reading the flow as state makes a change to navigation.value, from a callback or
                // from onBackPressed, swap the visible screen.
                val navigation by navigation.collectAsState()
                if (navigation == 0) {
                    EquipmentScreen(viewModel = viewModel, feed = feed, goToAddScreen = {
                        this@DynamicAssetTrackerFragment.navigation.value = 1
                    })
                } else if (navigation == 1) {
                    // Leaving the add screen also resets silenceBack on the activity, the same
                    // reset onBackPressed makes.
                    AddScreen(viewModel = viewModel, feed = feed, goToEquipmentScreen = {
                        this@DynamicAssetTrackerFragment.navigation.value = 0
                        (mAct as ManifestActivity).silenceBack = false
                    })
                }
            }
        }
    }

    /**
     * Equipment list screen: it sets the toolbar, loads the cached forms, and draws a scaffold
     * with a FAB and the list content. When a card is clicked, it also shows an action dialog.
     */
    @Composable
    fun EquipmentScreen(
        viewModel: DynamicAssetTrackerViewModel,
        feed: DynamicAssetTrackerFeed,
        goToAddScreen: () -> Unit
    ) {

        // Called on every recomposition, so the toolbar is set again each time this screen
        // redraws.
        mAct.setToolbar(
            "My Equipment",
            null,
            true
        )

        // deserialize cached items
        val cachedCards = transactionCoordinator.load<List<DATCompletedForm>>(
            "DAT",
            arguments?.get("analyticsID") as String
        )

        // state to show dialog if an item is clicked
        val clickedCard = remember { mutableStateOf<DATCompletedForm?>(null) }

        // The scaffold is transparent so the activity background shows through. Both the FAB and
        // the content receive the same cachedCards list loaded above.
        Scaffold(
            containerColor = Color.Transparent,
            floatingActionButton = {
                equipmentScreenFab(
                    cachedCards = cachedCards,
                    frag = this@DynamicAssetTrackerFragment,
                    feed = feed,
                    model = viewModel,
                    goToAddScreen = goToAddScreen
                )
            },
            floatingActionButtonPosition = FabPosition.End,
            content = { pad ->
                equipmentScreenContent(
                    cachedCards = cachedCards,
                    feed = feed,
                    frag = this@DynamicAssetTrackerFragment,
                    clickedCard = clickedCard,
                    pad = pad
                )
            }
        )

        // The clicked-card state doubles as the dialog's visibility flag. Setting it back to null
        // hides the dialog.
        if (clickedCard.value != null) {
            itemActionDialog(clickedCard, viewModel)
        }

    }

    /**
     * Add/edit form screen. It renders one form component per feed field, an optional image picker
     * and a submit card that caches the result and returns to the list.
     */
    @Composable
    fun AddScreen(
        viewModel: DynamicAssetTrackerViewModel,
        feed: DynamicAssetTrackerFeed,
        goToEquipmentScreen: () -> Unit
    ) {

        mAct.setToolbar("Add", null, true)

        // Starts from the edited item's stored image location when one exists, otherwise from
        // empty text. An empty value means no image has been chosen yet.
        val imageURI = remember {
            mutableStateOf(viewModel.editingItem?.imageFileLocation ?: "")
        }

        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top
        ) {

            // add form fields
            var index = 0
            // The index runs across all groups, not per group, so viewModel.data must hold one
            // entry per field in feed order. For example, groups of 2 and 3 fields use data
            // indices 0 to 4.
            feed.formFields!!.customFields.forEach {
                // The title is force-unwrapped, so a group with a null title throws during
                // composition.
                Text(it.title!!)

                it.fields.forEach {
                    // Each component receives the errors and response holders for its own data
                    // slot, so edits write straight into the view model's data list.
                    DATFormComponent(
                        feed = feed,
                        subDropdowns = viewModel.subDropdowns,
                        formItem = it,
                        errors = viewModel.data[index].errors,
                        response = viewModel.data[index].response
                    )

                    BasicSpacer(14)
                    index++
                }
            }

            // The image section appears only when the feed enables saveImage. Without it, imageURI
            // stays as initialised and is still passed to submit.
            if (feed.formFields!!.saveImage) {
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // With no image yet, a tappable add icon is shown. Once the coordinator
                    // returns a location through the delegate, imageURI changes and the preview
                    // branch is drawn.
                    if (imageURI.value == "") {
                        Box(
                            modifier = Modifier
                                .background(Color.White)
                                .padding(5.dp)
                                .clickable {
                                    // Asks the coordinator to take or upload an image. The
                                    // delegate is given the imageURI state so the result can
                                    // update this screen.
                                    transactionCoordinator.askForImageUploadTake(imageUploadReturnDelegate(imageURI))
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                painterResource(R.drawable.add),
                                "add icon",
                                modifier = Modifier.size(25.dp)
                            )
                        }
                    } else {

                        // Prints the current image location to standard output each time this
                        // branch recomposes.
                        println("imageURL in AndroidView: " + imageURI.value)

                        Box(
                            modifier = Modifier
                                .fillMaxWidth(.9f)
                                .height(75.dp)
                                .clickable {
                                    // Tapping the preview hands the same imageURI state to
                                    // addScreenImageClicked.
                                    addScreenImageClicked(imageURI)
                                },
                            contentAlignment = Alignment.TopStart
                        ) {
                            // The factory runs once per AndroidView instance, so the image view is
                            // built from imageURI at creation time.
                            AndroidView(factory = { context ->
                                addScreenImageView(context, imageURI)
                            })
                        }

                    }
                }


            }
            BasicSpacer(14)

            // submit button
            Card(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .clickable {
                        // Submit passes the view model, this fragment, the feed, the image state
                        // and the return callback, so the result can be cached and the list shown
                        // again.
                        addScreenSubmit(viewModel, this@DynamicAssetTrackerFragment, feed, imageURI, goToEquipmentScreen)
                    },
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(
                    containerColor = Color(
                        (mAct as ManifestActivity).appColor
                    )
                ),
                elevation = CardDefaults.cardElevation(
                    defaultElevation = 4.dp
                )
            ) {
                // The text color comes from the activity's contrast hex, and parseColor throws if
                // that string is not a valid color.
                Text(
                    "Submit",
                    modifier = Modifier.padding(12.dp),
                    color = Color(AndroidColor.parseColor(mAct.contrastColorHex)),
                    fontSize = 18.sp
                )
            }
            BasicSpacer(14)
        }
    }

    /**
     * Action dialog for a clicked card. One flag switches it between edit/delete mode and delete
     * confirmation by relabelling the same two buttons and the title.
     */
    @Composable
    private fun itemActionDialog(state: MutableState<DATCompletedForm?>, viewModel: DynamicAssetTrackerViewModel) {
        // Both colors come from the manifest nav bar settings. A missing manifest throws at the
        // !!, and a malformed hex throws in parseColor.
        val color =
            Color(AndroidColor.parseColor((mAct as ManifestActivity).parser.appManifest!!.navBarColor))
        val textColor =
            Color(AndroidColor.parseColor((mAct as ManifestActivity).parser.appManifest!!.navBarTextColor))

        // Remembered across recompositions, so the confirm mode persists until the dialog content
        // changes it back.
        val showDeleteConfirm = remember {
            mutableStateOf(false)
        }

        val dialogTitle = remember {
            mutableStateOf("Edit Asset")
        }

        val editButtonTitle = remember {
            mutableStateOf("Edit")
        }

        val deleteButtonTitle = remember {
            mutableStateOf("Delete")
        }

        // In confirm mode the first button reads "Delete" and the second reads "Cancel". Otherwise
        // they read "Edit" and "Delete". The labels are reassigned on every recomposition from the
        // flag.
        if (showDeleteConfirm.value) {
            dialogTitle.value = "Confirm Delete?"
            editButtonTitle.value = "Delete"
            deleteButtonTitle.value = "Cancel"
        } else {
            dialogTitle.value = "Edit Asset"
            editButtonTitle.value = "Edit"
            deleteButtonTitle.value = "Delete"
        }

        // Keyed on the state object, so the dismiss lambda is rebuilt only when a different state
        // holder is passed.
        val onDismiss = remember(state) {
            {
                itemActionDismiss(state)
            }
        }

        Dialog(onDismissRequest = onDismiss,
            content = {
                itemActionDialogContent(
                    color,
                    editButtonTitle,
                    showDeleteConfirm,
                    deleteButtonTitle,
                    dialogTitle,
                    textColor,
                    viewModel,
                    state,
                    this@DynamicAssetTrackerFragment
                )
            }
        )
    }

    /**
     * Builds a DATCompletedForm from the data items and replaces any cached entry matching
     * oldCacheItem. It then writes the list back through the coordinator. imageURL must not be
     * null, because the !! below throws otherwise.
     */
    fun cacheCompletedForm(
        feed: DynamicAssetTrackerFeed,
        data: List<DATDataItem>,
        oldCacheItem: DATCompletedForm?,
        imageURL: MutableState<String>?
    ) {

        val form = DATCompletedForm()
        data.forEach {
            // The default stored value is the raw response text. It is replaced below only when a
            // dropdown option's title matches.
            var responseValue = it.response.value
            // For example, if the response is "Ford" and the dropdown for this fieldID has an
            // option with id "7" and title "Ford", "7" is stored. If no title matches, "Ford"
            // itself is stored.
            if (it.formItem.type == 100) {
                // dropdown: store the id of the option whose title was selected
                feed.dropdowns?.get(it.formItem.fieldID)?.let { dropdown ->
                    dropdown.items?.find { option ->
                        option.title == it.response.value
                    }?.id?.let { id ->
                        responseValue = id
                    }
                }
            } else if (it.formItem.type == 200) {
                // subdropdown: find the parent dropdown by its subfieldID, then store the selected sub option's id
                feed.dropdowns?.values?.find { option ->
                    option.subfieldID == it.formItem.fieldID
                }?.let { dropdown ->
                    dropdown.items?.flatMap { item -> item.items }?.find { item ->
                        item.title == it.response.value
                    }?.id?.let { id ->
                        responseValue = id
                    }
                }
            }

            // Each cached item keeps the fieldID, the stored value and the type, so later readers
            // such as shareCards can look titles back up by type.
            form.fields.add(
                DATCacheDisplayItem(
                    it.formItem.fieldID,
                    responseValue,
                    it.formItem.type
                )
            )
        }
        // Stores the current image location even when it is empty, for example when no image was
        // picked.
        form.imageFileLocation = imageURL!!.value


        // add to cache
        transactionCoordinator.let { coordinator ->
            // deserialize what has been saved
            val cacheKey =
                coordinator.activity.getPackageName() + "_" + URLEncoder.encode(
                    "DAT",
                    "UTF-8"
                ) + "_" + URLEncoder.encode(
                    (arguments?.get("analyticsID") as String),
                    "UTF-8"
                )
            // Reads the existing list straight from the app's private file named
            // packageName_DAT_encodedAnalyticsID. Any failure, including a missing file or a class
            // mismatch, falls through to null.
            var cached = try {
                coordinator.activity.openFileInput(cacheKey).use { fis ->
                    ObjectInputStream(fis).use { ois ->
                        ois.readObject() as MutableList<DATCompletedForm>
                    }
                }

            } catch (ex: Exception) {
                // A read failure is only logged at debug level, so a corrupt file is treated the
                // same as a missing one.
                OCVLog.d(
                    "OCV - Caching Error",
                    "Couldn't read cache for " + URLEncoder.encode("DAT")
                            + "_" + URLEncoder.encode(
                        (arguments?.get("analyticsID") as String)
                    )
                )
                null
            }

            // With no readable cache, a new list holding only this form is written, which discards
            // any unreadable previous contents.
            if (cached == null) {
                coordinator.cache(
                    "DAT",
                    (arguments?.get("analyticsID") as String),
                    mutableListOf(form)
                )
            } else {
                // first check if this one should be edited
                // remove if there is a matching previous entry
                cached.removeIf {
                    // Matching entries are removed before the new form is appended, so the new
                    // form itself is never tested against oldCacheItem. When oldCacheItem is null,
                    // the result depends on oldCacheEntryMatches.
                    oldCacheEntryMatches(oldCacheItem, it)
                }

                // The new or edited form always goes to the end of the list, so an edited entry
                // moves to the last position.
                cached.add(form)
                coordinator.cache("DAT", (arguments?.get("analyticsID") as String), cached)
            }

        }

    }

    /**
     * Removes every cached form that oldCacheEntryMatches pairs with the given item, then writes
     * the remaining list back.
     */
    fun deleteDATItem(item: DATCompletedForm) {
        transactionCoordinator.let { coordinator ->
            // deserialize what has been saved
            val cacheKey =
                coordinator.activity.getPackageName() + "_" + URLEncoder.encode(
                    "DAT",
                    "UTF-8"
                ) + "_" + URLEncoder.encode(
                    (arguments?.get("analyticsID") as String),
                    "UTF-8"
                )
            // Uses the same file name and read path as cacheCompletedForm, so both methods see the
            // same list.
            var cached = try {
                coordinator.activity.openFileInput(cacheKey).use { fis ->
                    ObjectInputStream(fis).use { ois ->
                        ois.readObject() as MutableList<DATCompletedForm>
                    }
                }

            } catch (ex: Exception) {
                OCVLog.d(
                    "OCV - Caching Error",
                    "Couldn't read cache for " + URLEncoder.encode("DAT")
                            + "_" + URLEncoder.encode(
                        (arguments?.get("analyticsID") as String)
                    )
                )
                null
            }

            // If there is nothing readable to delete from, it returns without writing, leaving any
            // existing file untouched.
            if (cached == null) {
                return
            }

            // remove the item
            cached.removeIf { oldCacheEntryMatches(item, it) }

            // push it back
            coordinator.cache("DAT", (arguments?.get("analyticsID") as String), cached)

        }

    }

    /**
     * Builds a plain-text summary of the cached forms and opens the system share sheet. Any
     * failure while building it or starting the activity is logged and swallowed, and nothing is
     * shared.
     */
    fun shareCards(cachedCards: MutableList<DATCompletedForm>, feed: DynamicAssetTrackerFeed) {
        try {
            var shareText = "Tracked Assets:\n\n"
            for (card in cachedCards) {

                // Each card must have a type-200 field whose id resolves through a parent
                // dropdown's sub-items. Otherwise the !! throws, the catch below runs and no share
                // sheet appears.
                val type = card.fields.find { it.type == 200 }!!
                // get the response title
                val subType = feed.dropdowns!!.values.find { it.subfieldID == type.fieldID }!!
                // Searches the sub-items of every option of the parent dropdown, so the sub option
                // ids must be unique across options for the right title to be found.
                val subTypeID = subType.items!!.flatMap { it.items }.find { it.id == type.response }!!

                // add it to the shareText
                shareText += subTypeID.title + "\n"


                // get the dropdown field's title and selected option
                val makeFormItem = card.fields.find { it.type == 100 }!!
                // Looks up the field title across all groups, with "Unknown title" used when it is
                // not found.
                val title = feed.formFields?.customFields
                    ?.flatMap { it.fields }
                    ?.find { it.fieldID == makeFormItem.fieldID }?.title ?: "Unknown title"
                // The stored option id is mapped back to its title. For example, a stored "7" with
                // the option {id "7", title "Ford"} prints "Make: Ford" when the field title is
                // "Make".
                val value = feed.dropdowns?.get(makeFormItem.fieldID)
                    ?.items?.find { it.id == makeFormItem.response }?.title ?: "Unknown response"

                shareText += "${title}: $value\n"


                // add in other fields
                for (field in card.fields.filter { it.type != 100 }) {

                    // Every field except the type-100 one is listed again here with its title,
                    // using its stored response as-is.
                    val currentField = feed.formFields
                        ?.customFields
                        ?.flatMap { it.fields }
                        ?.find { it.fieldID == field.fieldID }
                        ?.title ?: "Unknown title"

                    // Empty responses are left out, so an unanswered optional field adds no line.
                    if (field.response.length > 0) {
                        shareText += "${currentField}: ${field.response}\n"
                    }
                }

                // A blank line separates one card's block from the next.
                shareText +="\n"
            }


            // ACTION_SEND with text/plain and EXTRA_TEXT lets any app that accepts shared text
            // receive the summary.
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText)
            sendIntent.type = "text/plain"


            startActivity(sendIntent)

        } catch (e: Exception) {
            // Failures go to Logcat and to a Bugsnag breadcrumb. They are not reported as a
            // Bugsnag error event.
            Log.e("DynamicAssetTrackerFrag", "shareCards: Error", e)
            Bugsnag.leaveBreadcrumb("DynamicAssetTrackerFrag - Exception: $e")
        }
    }

    override fun onClick(v: View?) {
    }

    /**
     * On the add screen, back returns to the list and clears silenceBack. It returns false in
     * every case, so the caller's default back handling still runs.
     */
    override fun onBackPressed(): Boolean {
        // return from the add screen to the equipment screen
        if (navigation.value == 1) {
            navigation.value = 0
            (mAct as ManifestActivity).silenceBack = false
        }


        return false
    }

    /**
     * Clears silenceBack when the fragment is destroyed, so the flag does not outlive this
     * fragment on the activity.
     */
    override fun onDestroy() {
        (mAct as ManifestActivity).silenceBack = false
        super.onDestroy()
    }

}
