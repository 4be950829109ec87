/*
 * Builds its screen in Compose instead of from a layout: onCreateView gets a view model scoped to
 * this fragment, starts the department download only if the list has not loaded yet, and returns a
 * ComposeView that runs AllInOneContent. AllInOneContent holds the search text and the access code
 * dialog state in remembered state. It filters and splits the view model's sorted list and passes
 * that state to LocationManifestList2, whose cards fill in the selected department and open the
 * dialog. newEditFlag is shared with the search bar, the cards, the Edit link and the list footer.
 * The "Remove Department" dialog runs on view model state instead.
 */
package com.norvario.core.features.all_in_one

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.components.BasicSpacer
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.utility.OCVArgs

/**
 * The department picker of an all in one public app (login authType "allInOnePublic"), opened by
 * ManifestActivity.openAllInOneFragment while no department is cached.
 *
 * Until the user starts (or logs in with an access code) a welcome panel shows the login footer,
 * a Get Started button and the access code link. Then a search bar (with the QR scanner), the
 * favourite departments ("Your Agencies", with Edit), the other departments ("Other Agencies"; in
 * "searchOnly" mode only while a query is typed), and the list footer. Choosing a department logs
 * in publicly with its id; an access code logs in privately.
 */
class AllInOneFragment : OCVFragment() {

    /** Edit mode of the favourites: shows their red remove buttons. */
    val newEditFlag: MutableState<Boolean> = mutableStateOf(false)

    /**
     * Set in onCreateView; stays null until the view has been created at least once.
     */
    var vm: AllInOneViewModel? = null

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            // The coordinator activity is set directly on the instance. Only the OCVArgs go into
            // the arguments bundle, under "args".
            val fragment = AllInOneFragment()
            fragment.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.setArguments(bundle)
            return fragment
        }
    }

    /**
     * Left empty, like onViewInflated and onClick below, because the view is built in onCreateView
     * as a ComposeView.
     */
    override fun setLayoutID() {
    }

    override fun onViewInflated() {
    }

    override fun onClick(v: View?) {
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): ComposeView {
        // The host must be a ManifestActivity; any other activity makes this cast throw
        // ClassCastException.
        val manifestActivity = mAct as ManifestActivity
        // ViewModelProvider keeps one instance per fragment across view recreation, so the
        // initializer, and with it the activity capture, runs only when no instance exists yet.
        val model = ViewModelProvider(this, viewModelFactory {
            initializer { AllInOneViewModel(manifestActivity) }
        })[AllInOneViewModel::class.java]
        vm = model
        // When the view is recreated, a list that has already loaded is reused instead of being
        // downloaded again.
        if (!model.loaded.value)
            model.download()

        // The toolbar is drawn from the header when the fragment resumes.
        header = arguments["title"] as String?

        return ComposeView(requireContext()).apply {
            // Ties the composition to the fragment's view lifecycle, so it is disposed when the
            // view is destroyed even if the fragment object lives on.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                AllInOneContent(manifestActivity, model)
            }
        }
    }

    @Composable
    private fun AllInOneContent(manifestActivity: ManifestActivity, model: AllInOneViewModel) {
        val transactionCoordinator = TransactionCoordinator.getInstance()
        // Drives the list filter below; it resets to empty whenever this composition is recreated.
        var search by remember { mutableStateOf("") }
        // GONE means no dialog. CODE is the private login and DEPARTMENT is a department's own
        // code.
        val showAccessCodeDialog = remember { mutableStateOf(AccessDialogType.GONE) }
        // A placeholder department. A card replaces it before it sets the dialog type to
        // DEPARTMENT.
        val selectedDepartment = remember {
            mutableStateOf(AllInOneDepartment("", "", "", null, 0.0, 0.0, null))
        }
        val showGetStarted = remember {
            // Comparing with != false makes a missing cached value count as true, so the welcome
            // panel appears on the first open.
            mutableStateOf(transactionCoordinator.load<Boolean>("AllInOne", "showGetStarted") != false)
        }
        // Null is treated as false when there is no login object or no subtypes.
        val isSearchOnly = manifestActivity.originalLoginObject?.subtypes?.contains("searchOnly") == true

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFEFEFF4)),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A single favourite is enough to skip the welcome panel, even if Get Started was
            // never tapped.
            if (showGetStarted.value && model.immutableDepartmentsList.none { it.isFavorite.value }) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(20.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    LoginFooterView(manifestActivity)
                    BasicSpacer(20)
                    // The button colours come from the activity: the app colour for the container
                    // and the parsed contrast colour for the text.
                    TextButton(
                        modifier = Modifier
                            .height(48.dp)
                            .fillMaxWidth(.9f),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.textButtonColors(
                            containerColor = Color(mAct.appColor),
                            contentColor = Color(android.graphics.Color.parseColor(mAct.contrastColorHex))
                        ),
                        onClick = {
                            transactionCoordinator.cache("AllInOne", "showGetStarted", false)
                            showGetStarted.value = false
                        }
                    ) {
                        Text("Get Started")
                    }
                    BasicSpacer(10)
                    AccessCodeLink(showAccessCodeDialog)
                }
            } else {
                // The search bar writes the query back through searchState, which recomposes this
                // block with the new filter.
                BasicSpacer(15)
                SearchBarMain(
                    value = search,
                    searchState = { search = it },
                    mAct = manifestActivity,
                    newEditFlag = newEditFlag,
                    vm = model
                )
                BasicSpacer(8)
                AccessCodeLink(showAccessCodeDialog)

                // An empty query keeps every department. Otherwise the match is a case-insensitive
                // substring of the title or the subtitle, so "fire" matches "North Fire District".
                val locations = model.immutableDepartmentsList.filter {
                    search.isEmpty() || it.title.contains(search, ignoreCase = true) ||
                            it.subtitle.contains(search, ignoreCase = true)
                }
                // The list is sorted favourites first and filtering keeps that order, so this
                // index is where the two groups meet. For [fav, fav, other] it is 2. When every
                // department is a favourite, or the list is empty, -1 becomes the size, for
                // example 2 for [fav, fav].
                val firstNonFavorite = locations.indexOfFirst { !it.isFavorite.value }
                    .let { if (it == -1) locations.size else it }

                // weight(1f) gives the list the height left between the search area and the
                // footer. Offscreen compositing renders the list into its own layer, so what
                // LocationManifestFadeDraw paints is combined only with the list's own pixels.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                        .drawWithContent(LocationManifestFadeDraw),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    content = LocationManifestList2(
                        firstNonFavorite,
                        locations,
                        this@AllInOneFragment,
                        isSearchOnly,
                        search,
                        selectedDepartment,
                        showAccessCodeDialog
                    )
                )

                // The list footer needs the manifest and is left out entirely while the manifest
                // is null.
                val manifest = manifestActivity.manifest
                if (manifest != null) {
                    // The holder classes implement composable function types; they are invoked
                    // from a lambda, as a class does not take the composer a composable lambda takes.
                    val listFooter = LocationManifestListHolder6(manifest, this@AllInOneFragment)
                    // The footer hides with an animation while the favourites are in edit mode.
                    AnimatedVisibility(visible = !newEditFlag.value) { listFooter.invoke(this) }
                }
                Text(
                    text = "Privacy Policy",
                    modifier = Modifier
                        .padding(8.dp)
                        .clickable(onClick = PrivacyPolicyClick(this@AllInOneFragment)),
                    color = Color(android.graphics.Color.parseColor("#0645AD")),
                    textAlign = TextAlign.Center
                )
            }
        }

        // Both values must be set. The flag alone shows no dialog while no department is waiting.
        if (model.showDeleteDepartmentDialog.value && model.departmentToDelete != null) {
            val deleteCard = DeleteFavoriteDialogCard(model, manifestActivity)
            // Dismissing by tapping outside or pressing back does the same as Cancel.
            Dialog(onDismissRequest = DeleteFavoriteCancelClick(model)) { deleteCard.invoke() }
        }

        // Any type other than GONE composes the dialog; which department it refers to comes from
        // selectedDepartment.
        if (showAccessCodeDialog.value != AccessDialogType.GONE) {
            AccessCodeDialogContent(this, showAccessCodeDialog, selectedDepartment).invoke()
        }
    }

    @Composable
    private fun AccessCodeLink(showAccessCodeDialog: MutableState<AccessDialogType>) {
        Text(
            text = "Use Access Code",
            modifier = Modifier
                .padding(4.dp)
                .clickable { showAccessCodeDialog.value = AccessDialogType.CODE },
            color = Color(android.graphics.Color.parseColor("#0645AD")),
            textAlign = TextAlign.Center
        )
    }

    /**
     * Asks for an access code: for a department that has one (titled with the department), or for
     * a private login ("Use Access Code"). Submit closes the dialog and hands the code to
     * [onSubmit]; Cancel and dismissing only close it.
     */
    @Composable
    fun AccessCodeDialog(
        dialogState: MutableState<AccessDialogType>,
        departmentTitle: String,
        onSubmit: (String) -> Unit
    ) {
        // The typed code lives only while the dialog is in composition; once the dialog leaves the
        // composition, the text is discarded.
        var code by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { dialogState.value = AccessDialogType.GONE },
            title = { Text(departmentTitle) },
            text = {
                Column {
                    Text("Enter your access code.")
                    BasicSpacer(8)
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it },
                        singleLine = true,
                        label = { Text("Access Code") }
                    )
                }
            },
            confirmButton = {
                TextButton(
                    enabled = code.isNotBlank(),
                    onClick = {
                        dialogState.value = AccessDialogType.GONE
                        onSubmit(code.trim())
                    }
                ) { Text("Submit") }
            },
            dismissButton = {
                TextButton(onClick = { dialogState.value = AccessDialogType.GONE }) { Text("Cancel") }
            }
        )
    }
}
