/*
 * Draws its whole screen with Compose inside onCreateView instead of inflating a layout. The view
 * model's uiState chooses between the spinner, a blank backdrop and the accounts column. The
 * account list is read from the view model and changed only through addAccount and removeAccount.
 * Edit mode, the text field and the biometric switch live in remembered Compose state. The switch
 * value persists through the ("nexBillPay", "showBiometric") cache pair: it is written by
 * TransactionCoordinator and read back through openFileInputOCVCache.
 */
package com.norvario.core.features.nex_bill_pay

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelProvider
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.components.BasicSpacer
import com.norvario.core.features.nex_bill_pay.components.NexCard
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.viewModelProviderFactoryOf
import com.norvario.core.utility.OCVArgs

/**
 * Bill-pay accounts screen: the saved utility accounts as cards (balance, due date, Pay Now), a field
 * to add an account by its number, an Edit mode to remove accounts, and, where the device supports
 * it, a switch that requires a biometric login before the accounts show.
 *
 * Arguments: "url" (the client ID sent with every accounts request).
 */
class NexBillPayFragment : OCVFragment() {

    /**
     * Left empty, like onViewInflated and onClick below, because the view is the ComposeView
     * returned by onCreateView and no layout ID or click routing is used.
     */
    override fun setLayoutID() {}

    override fun onViewInflated() {}

    override fun onClick(v: View?) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ComposeView {
        val composeView = ComposeView(requireContext())
        // With this strategy the composition outlives detaching. It is disposed only when the
        // fragment's view lifecycle is destroyed.
        composeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        // "url" must be present as a String, or the cast fails. The same ID is the key the view
        // model is stored under. Each client ID therefore gets its own NexBillPayViewModel, and
        // the factory lambda runs only when none is stored yet for this fragment.
        val clientID = arguments.get("url") as String
        // Built here, while the fragment is only created, because the view model sets up its
        // biometric prompt on this fragment.
        val vm = ViewModelProvider(
            this,
            viewModelProviderFactoryOf { NexBillPayViewModel(mAct as ManifestActivity, this, clientID) }
        )[clientID, NexBillPayViewModel::class.java]
        composeView.setContent {
            // One edit flag is handed to every NexCard, so all cards enter and leave edit mode
            // together.
            val editFlag = remember { mutableStateOf(false) }
            val newAccount = remember { mutableStateOf("") }
            // Remembered, so the device support check runs once per composition rather than on
            // each recomposition.
            val biometricSupported = remember { vm.checkSupportForBiometric(mAct as ManifestActivity) }
            val showBiometric = remember {
                // The switch starts from the cached choice. A value never written yet reads as
                // null and becomes false.
                mutableStateOf(mAct.openFileInputOCVCache<Boolean>("nexBillPay", "showBiometric") ?: false)
            }

            when (vm.uiState.value) {
                NexBillPayState.LOADING -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                // The biometric prompt is up; nothing shows until it succeeds.
                NexBillPayState.BIOMETRIC -> Box(Modifier.fillMaxSize().background(Color(0xFFEEEEEE)))
                NexBillPayState.VISIBLE -> Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0xFFEEEEEE))
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.Top
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(text = "My Accounts", fontSize = 22.sp)
                        // Edit/Done is offered only when there is something to remove.
                        if (vm.accountsList.isNotEmpty()) {
                            TextButton(onClick = { editFlag.value = !editFlag.value }) {
                                Text(text = if (editFlag.value) "Done" else "Edit")
                            }
                        }
                    }
                    BasicSpacer()
                    if (vm.accountsList.isEmpty()) {
                        Text(text = "No accounts yet. Add one with its account number below.", fontSize = 16.sp)
                        BasicSpacer()
                    }
                    // Cards are drawn from a copy of the list. When a delete leaves the list
                    // empty, edit mode is switched off too, because the Done button disappears
                    // with the last account and could not turn it off.
                    vm.accountsList.toList().forEach { account ->
                        NexCard(
                            account = account,
                            editFlag = editFlag,
                            openURL = { url -> TransactionCoordinator.getInstance().openLink(url) },
                            delete = {
                                vm.removeAccount(account)
                                if (vm.accountsList.isEmpty()) editFlag.value = false
                            }
                        )
                        BasicSpacer(12)
                    }
                    OutlinedTextField(
                        value = newAccount.value,
                        onValueChange = { newAccount.value = it },
                        label = { Text("Account number") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                        modifier = Modifier.fillMaxWidth()
                    )
                    BasicSpacer(8)
                    // The number is trimmed first, so "  123 " is stored as "123". Blank input and
                    // an accountID already on a card are refused with a toast. Otherwise the field
                    // is cleared only once addAccount calls back, and runOnUiThread makes that
                    // write happen on the main thread whichever thread the callback uses.
                    Button(
                        onClick = {
                            val id = newAccount.value.trim()
                            if (id.isEmpty()) {
                                mAct.displayToast("Please enter an account number")
                            } else if (vm.accountsList.any { it.accountID == id }) {
                                mAct.displayToast("This account has already been added")
                            } else {
                                vm.addAccount(id) {
                                    mAct.runOnUiThread { newAccount.value = "" }
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(text = "Add Account")
                    }
                    // The switch row exists only on devices that passed the support check.
                    if (biometricSupported) {
                        BasicSpacer()
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(text = "Require biometric login", fontSize = 16.sp, modifier = Modifier.weight(1f))
                            // Each toggle is cached at once under the same pair that seeds
                            // showBiometric, so the next opening of the screen starts from it.
                            Switch(
                                checked = showBiometric.value,
                                onCheckedChange = {
                                    showBiometric.value = it
                                    TransactionCoordinator.getInstance().cache("nexBillPay", "showBiometric", it)
                                }
                            )
                        }
                    }
                }
            }
        }
        return composeView
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment = NexBillPayFragment()
            fragment.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.setArguments(bundle)
            return fragment
        }
    }
}
