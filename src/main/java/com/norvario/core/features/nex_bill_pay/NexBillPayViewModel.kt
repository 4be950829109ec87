/*
 * Loads, adds and removes bill-pay accounts for a Compose screen, keeping the account IDs cached
 * so the same set is requested again next time. On creation it reads a cached flag and either
 * shows a biometric prompt first or fetches at once; a successful authentication starts the same
 * fetch. Each request sends the client ID and account IDs as query pairs, parses the JSON reply
 * with Moshi and appends the returned accounts to a shared observable list. After every change to
 * that list, its IDs are written back to the cache.
 */
package com.norvario.core.features.nex_bill_pay

import android.content.Context
import android.util.Pair
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import com.norvario.core.R
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.StringArrayListMoshiAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/**
 * The url argument is not a route: it is sent as the clientID query value on every request.
 */
class NexBillPayViewModel(val mAct: ManifestActivity, val frag: Fragment, val url: String): ViewModel() {

    private val ROUTE = "https://accounts.service.example/prod/accounts"
    /**
     * Snapshot list observed by the UI; its accountID values are the only source written back to
     * the cache.
     */
    val accountsList = mutableStateListOf<NexBillPayAccount>()
    private val transactionCoordinator = TransactionCoordinator.getInstance()
    /**
     * Starts at LOADING, is BIOMETRIC while the prompt is shown and becomes VISIBLE once a fetch
     * answers or fails.
     */
    var uiState = mutableStateOf(NexBillPayState.LOADING)

    init {
        // A missing cached flag yields null, which counts as false, so the fetch starts without a
        // prompt.
        val showBiometric: Boolean = transactionCoordinator.activity.openFileInputOCVCache("nexBillPay", "showBiometric") ?: false
        if(showBiometric) {
            uiState.value = NexBillPayState.BIOMETRIC
            val prompt = rememberBiometricPrompt(
                mAct,
                onAuthenticationError = { errorCode, errString ->
                    mAct.runOnUiThread {
                        // Lockout or no enrolled face means trying again here cannot help, so the
                        // user is told and the screen is left.
                        if(errString.toString() == "You haven’t set up Face Unlock" || errorCode == BiometricPrompt.ERROR_LOCKOUT){
                            mAct.displayToast("Authentication currently disabled, please try again later")
                            mAct.onBackPressed()
                        } else {
                            // Cancelling or too many attempts leaves the screen silently; any
                            // other error only shows a toast and stays on the prompt.
                            if(errString.toString() == "Cancel" || errorCode == BiometricPrompt.ERROR_USER_CANCELED || errString.toString().contains("Too many attempts")){
                                mAct.onBackPressed()
                            } else {
                                mAct.displayToast("Error: $errString")
                            }
                        }
                    }
                },
                onAuthenticationSucceeded = {
                    uiState.value = NexBillPayState.LOADING
                    getAccounts()
                },
                onAuthenticationFailed = {
                    // Nothing to do on a single failed attempt
                })
            // Accounts are fetched only from the success callback, so nothing loads until
            // authentication passes.
            prompt.authenticate(createPromptInfo())
        } else {
            getAccounts()
        }
    }

    private fun getAccounts(){
        val accountIDs: List<String>? = transactionCoordinator.activity.openFileInputOCVCache("NexBillPay", "accounts")
        // For cached IDs ["A1", "B2"] this becomes clientID=url, accounts=A1, accounts=B2; with no
        // cache only clientID is sent.
        val getData = ArrayList<Pair<String, String>>()
        getData.add(Pair("clientID", url))
        accountIDs?.forEach{ getData.add(Pair("accounts", it)) }
        val apiKey = mAct.resources.getString(R.string.prod3_api_key)
        APICoordinator.getInstance().GET(ROUTE, object: ReturnDelegate<String> {
            override fun receive(value: String?) {
                // Set before the value is checked, so a missing reply still moves the screen out
                // of LOADING.
                uiState.value = NexBillPayState.VISIBLE
                if(value == null) {
                    // Resolves to this delegate's own error method, so a null reply shows the same
                    // toast as a failed request.
                    error("No internet")
                } else {
                    val feed = getNexBillPayFeed(value)
                    // Each rejected ID gets its own toast.
                    feed.invalidAccounts?.let {
                        for (account in it) {
                            mAct.runOnUiThread {
                                mAct.displayToast("Could not find account with id $account")
                            }
                        }
                    }
                    feed.accounts?.let { accountsList.addAll(it) }
                    // Rewriting the cache from the list drops IDs the server reported as invalid,
                    // so they are not requested again.
                    transactionCoordinator.cache("NexBillPay", "accounts", accountsList.map{it.accountID})
                }
            }

            override fun error(error: String) {
                uiState.value = NexBillPayState.VISIBLE
                mAct.runOnUiThread {
                    mAct.displayToast("Could not find account. Please check account number and try again later.")
                }
            }
        }, Pair("X-API-Key", apiKey), getData, "")
    }

    /**
     * Requests only the new ID; onComplete runs only when the reply has no message and no invalid
     * accounts.
     */
    fun addAccount(accountID: String, onComplete: () -> Unit){
        val getData = ArrayList<Pair<String, String>>()
        getData.add(Pair("clientID", url))
        getData.add(Pair("accounts", accountID))
        val apiKey = mAct.resources.getString(R.string.prod3_api_key)
        APICoordinator.getInstance().GET(ROUTE, object: ReturnDelegate<String> {
            override fun receive(value: String?) {
                if(value == null) {
                    error("No internet")
                } else {
                    val feed = getNexBillPayFeed(value)
                    if(feed.message != null || feed.invalidAccounts?.isNotEmpty() == true){
                        error("Could not find account")
                    } else {
                        feed.accounts?.let { accountsList.addAll(it) }
                        transactionCoordinator.cache("NexBillPay", "accounts", accountsList.map{it.accountID})
                        onComplete.invoke()
                    }
                }
            }

            // Failure leaves uiState and the list unchanged and does not call onComplete.
            override fun error(error: String) {
                mAct.runOnUiThread {
                    mAct.displayToast("Could not find account. Please check account number and try again later.")
                }
            }
        }, Pair("X-API-Key", apiKey), getData, "")
    }

    fun removeAccount(account: NexBillPayAccount){
        // Removes the first equal entry; the cache rewrite keeps its ID out of the next startup
        // request.
        accountsList.remove(account)
        transactionCoordinator.cache("NexBillPay", "accounts", accountsList.map{it.accountID})
    }

    private fun getNexBillPayFeed(str: String): NexBillPayFeed {
        // Adapters added first are consulted first, so the string-list adapter takes precedence
        // over the reflective Kotlin factory.
        val moshi = Moshi.Builder().add(StringArrayListMoshiAdapter()).add(KotlinJsonAdapterFactory()).build()
        // A reply that parses to JSON null throws here instead of returning an empty feed.
        return moshi.adapter(NexBillPayFeed::class.java).fromJson(str)!!
    }

    private fun createPromptInfo(): BiometricPrompt.PromptInfo = BiometricPrompt.PromptInfo.Builder()
        .setTitle("Biometric login for ${mAct.resources.getString(R.string.app_name)}")
        .setNegativeButtonText("Cancel")
        .build()

    private fun rememberBiometricPrompt(
        context: Context,
        onAuthenticationError: (Int, CharSequence) -> Unit,
        onAuthenticationSucceeded: (BiometricPrompt.AuthenticationResult) -> Unit,
        onAuthenticationFailed: () -> Unit
    ): BiometricPrompt {
        // The main executor delivers every callback on the main thread.
        val executor = ContextCompat.getMainExecutor(context)

        // Bound to frag; each callback calls the base implementation and then forwards its
        // arguments to the matching lambda.
        return BiometricPrompt(
            frag,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    onAuthenticationError(errorCode, errString)
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    onAuthenticationSucceeded(result)
                }

                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    onAuthenticationFailed()
                }
            }
        )
    }

    /**
     * Checks the activity passed in, not the mAct property, which this parameter shadows.
     */
    fun checkSupportForBiometric(mAct: ManifestActivity): Boolean {
        val biometricManager = BiometricManager.from(mAct)
        // Biometrics of the class the prompt accepts count as supported (its Cancel button rules
        // out a device credential); every result other than BIOMETRIC_SUCCESS returns false.
        return when (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                true
            }
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                false
            }
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                false
            }
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                false
            }
            else -> false
        }
    }
}
