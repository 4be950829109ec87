package com.norvario.core.features.pin_protected_feature

import android.util.Log
import android.widget.Toast
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.mutableStateOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.FeatureObject
import com.norvario.core.transactions.ReturnDelegate

class PinProtectedFeatureViewModel(
    mAct: ManifestActivity,
    frag: Fragment,
    val usesToolbar: Boolean,
    val featureObject: FeatureObject
) : ViewModel() {

    // The activity and fragment passed in serve only the start below; later calls use the
    // coordinator's current activity, so a model kept across a recreation holds no destroyed one.
    private val mAct: ManifestActivity get() = TransactionCoordinator.getInstance().activity

    val fraggyVisible = mutableStateOf(false)
    val biometricsUserEnabled = mutableStateOf(false)
    val biometricsManifestEnabled = featureObject.enableBiometrics
    val hideBackgroundContent = mutableStateOf(false)

    init {
        val obj = TransactionCoordinator.getInstance()
        val analyticsName = featureObject.analyticsName

        val storedPassword: String? = obj.load(
            "pinProtectedFeature",
            analyticsName
        )

        // Still checking for stored password or not
        if (biometricsManifestEnabled && featureObject.rememberPin) {
            val listCheck: MutableList<BiometricFeatureItem>? =
                TransactionCoordinator.getInstance().load(
                    "biometricPinProtection", "userEnabledList"
                )

            val checkIfPresentInList = listCheck?.find {
                it.analyticsID == featureObject.analyticsName
            }?.biometricEnabled ?: false

            biometricsUserEnabled.value = checkIfPresentInList

            // Biometrics is enabled already and cached user pin exists
            if (storedPassword != null) {

                // If the user enabled biometrics for this feature
                if (biometricsUserEnabled.value) {
                    // Check if the device supports biometric
                    if (mAct.checkSupportForBiometric()) {
                        // Then - Ask for the biometric to be scanned
                        hideBackgroundContent.value = true
                        mAct.bioPrompt(frag,
                            createPromptInfoForPinProtectedFeature(),
                            { errorCode, errString ->
                                mAct.runOnUiThread {
                                    if (errString.toString() == "You haven’t set up Face Unlock" || errorCode == 7) {
                                        mAct.displayToast("Authentication currently disabled, please try again later")
                                        mAct.onBackPressed()
                                    } else {
                                        if (errString.toString() != "Cancel" && !errString.toString().contains("Too many attempts")) {
                                            mAct.displayToast("Error: $errString")
                                        }
                                    }
                                    hideBackgroundContent.value = false
                                }
                            },
                            { authResult: BiometricPrompt.AuthenticationResult ->
                                // If the authentication was a success - Log in
                                logIn(storedPassword, featureObject)
                                mAct.pinProtectedFragmentCurrentlyOpening = false
                            },
                            { hideBackgroundContent.value = false })
                    } else {
                        // The device does not support biometric, so turn the option off
                        biometricsUserEnabled.value = false
                    }
                } else {
                    // Biometrics not enabled by the user - log in with the stored pin
                    logIn(storedPassword, featureObject)
                }
            }
        } else {
            // Biometrics is not enabled
            if (featureObject.rememberPin) {
                // Stored password exists
                if (storedPassword != null) {
                    // Log In directly / using the stored password
                    logIn(storedPassword, featureObject)
                } // Otherwise show input password UI to the user / Just let the default happen
            } // Otherwise show input password UI to the user / Just let the default happen
        }

        mAct.stopLoading()
    }

    private fun createPromptInfoForPinProtectedFeature(): BiometricPrompt.PromptInfo {
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Biometric login for ${featureObject.title}")
            .setNegativeButtonText("Cancel")
            .build()

        return info
    }

    fun cacheBiometricLogin(analyticsID: String, biometricEnabled: Boolean) {
        val listOfAllBioFeatures = BiometricFeatureItem(analyticsID, biometricEnabled)

        var cachedList: MutableList<BiometricFeatureItem>? = TransactionCoordinator.getInstance().load(
            "biometricPinProtection", "userEnabledList"
        )

        // In case the list is not present yet, or there has been an error
        // we create a new one right away
        if(cachedList == null){
           cachedList = mutableListOf()
        }

        // Then we cache the new thang, if it is not already present. If its already present
        // We will just update it
        var itemUpdated = false
        for(item in cachedList){
            if(item.analyticsID == analyticsID){
                item.biometricEnabled = biometricEnabled
                itemUpdated = true;
                break
            }
        }

        if(!itemUpdated){
            cachedList.add(listOfAllBioFeatures)
        }

        // Then the list is saved with the updated items
        TransactionCoordinator.getInstance().cache(
            "biometricPinProtection", "userEnabledList", cachedList.toList()
        )
    }

    fun logIn(userPin: String, featureObject: FeatureObject?) {
            mAct.pinProtectedFragmentCurrentlyOpening = true

            val pinID = featureObject!!.pinID

            if (pinID == null) {
                Toast.makeText(
                    mAct,
                    "Pin Protection - pinID is not setup in manifest",
                    Toast.LENGTH_LONG
                ).show()
                Log.d("ContentValues", "logIn() - error: pinID is not setup in manifest")
                return
            }

            val authReq = "${userPin}/${pinID}"

            APICoordinator.getInstance().POST("https://api.vendor.example/apps/pin/check/",
                authReq,
                object : ReturnDelegate<String> {
                    override fun receive(data: String) {
                        // Successful log in
                        if (data.contains("PIN verified")) {
                            val mFeatureObject = featureObject
                            mAct.runOnUiThread {
                                // Mark this feature as completed
                                mFeatureObject.hasCompletedPinProtect = true
                                // Toggle off the cover so fraggy is visible and interactable
                                fraggyVisible.value = true
                                // Write the pin to local storage
                                TransactionCoordinator.getInstance().cache(
                                    "pinProtectedFeature",
                                    mFeatureObject.analyticsName,
                                    userPin
                                )

                                // cache this to biometric file
                                if(biometricsManifestEnabled){
                                    cacheBiometricLogin(mFeatureObject.analyticsName!!, biometricsUserEnabled.value)
                                }

                                // Let's now stop showing the loading view
                                mAct.stopLoading()
                            }
                            mAct.pinProtectedFragmentCurrentlyOpening = false
                        } else {
                            // Otherwise, we wrong password
                            mAct.displayToast("Access Denied: Incorrect Password")
                            mAct.pinProtectedFragmentCurrentlyOpening = false
                        }
                    }

                    override fun error(error: String) {
                        mAct.pinProtectedFragmentCurrentlyOpening = false
                        Toast.makeText(mAct, "Pin Protection - $error", Toast.LENGTH_LONG).show()
                        Log.d("ContentValues", "logIn() - error: $error")
                    }
                })
        }
}
