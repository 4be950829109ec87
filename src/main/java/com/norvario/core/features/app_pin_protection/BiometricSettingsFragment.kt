/*
 * Builds a Compose settings screen where the user turns biometric app login on or off, and turns
 * biometric protection on or off for each PIN-protected feature. onCreateView reads the saved
 * choices from TransactionCoordinator, filters the host activity's manifest features, and shows
 * each of the two switch sections only when it has something to offer. Every switch writes its new
 * value back to the coordinator as soon as it changes, so the screen needs no separate save step.
 * The host activity must be a ManifestActivity, because onCreateView casts mAct to that type.
 */
package com.norvario.core.features.app_pin_protection

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.components.BasicSpacer
import com.norvario.core.features.pin_protected_feature.BiometricFeatureItem
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.FeatureObject
import com.norvario.core.utility.OCVArgs

/**
 * Fragment whose whole UI is a ComposeView built in onCreateView.
 */
class BiometricSettingsFragment : OCVFragment() {
    override fun onClick(v: View) {
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs?, activity: CoordinatorActivity): BaseFragment {
            val fragment = BiometricSettingsFragment()
            fragment.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.setArguments(bundle)
            return fragment
        }
    }

    override fun setLayoutID() {

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): ComposeView {
        setHasOptionsMenu(true)
        val context = requireContext()
        val canvas = ComposeView(context, null, 0)

        mAct.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        // Loading starts before composition, and stopLoading runs inside the setContent body once
        // the cached values and the manifest have been read.
        mAct.startLoading()

        canvas.apply {
            // Disposes the composition when the view tree's lifecycle is destroyed, not when the
            // view is detached.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                val coordinator = TransactionCoordinator.getInstance()

                // Wrapped in remember, so the cached flag is read once and survives recomposition;
                // the switch defaults to off when nothing is cached.
                val biometricSwitchState = remember {
                    mutableStateOf(
                        coordinator.load<Boolean>(
                            "login",
                            "allInOnePrivateUseBiometric"
                        ) ?: false
                    )
                }
                // Not remembered, so this list is read from the coordinator again each time this
                // scope recomposes; it falls back to a new empty list when nothing is stored.
                val cachedBioFeatures = coordinator.load<MutableList<BiometricFeatureItem>>(
                    "biometricPinProtection",
                    "userEnabledList"
                ) ?: mutableListOf<BiometricFeatureItem>()
                // Throws ClassCastException if the host activity is not a ManifestActivity.
                val manifest = (mAct as ManifestActivity).manifest
                // Only PIN-protected features that allow both biometrics and a remembered PIN
                val bioAllowedFeatures = manifest?.features?.filter {
                    // A feature qualifies only when pinID is non-null and non-empty and both flags
                    // are exactly true; a null manifest or feature map gives an empty map, which
                    // hides the feature section.
                    it.value.pinID?.isNotEmpty() == true && it.value.enableBiometrics == true && it.value.rememberPin == true
                } ?: emptyMap()

                mAct.stopLoading()

                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(15.dp)
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        "This menu lets you enable or disable biometric authentication for specific app features, adding an extra layer of security. Simply toggle each option to control where biometrics are required within the app.",
                        textAlign = TextAlign.Center,
                    )

                    BasicSpacer(15)

                    // The login switch appears only when the activity's original login object
                    // allows biometrics.
                    if ((mAct as ManifestActivity).originalLoginObject?.enableBiometrics == true) {
                        BiometricLoginSwitchSection(biometricSwitchState)
                    }

                    if (bioAllowedFeatures.isNotEmpty()) {
                        BiometricFeatureSwitchesSection(bioAllowedFeatures, cachedBioFeatures)
                    }
                }
            }
        }
        return canvas
    }

    @Composable
    fun BiometricLoginSwitchSection(bioLogin: MutableState<Boolean>) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                "Biometric App Login",
                modifier = Modifier.semantics { }
            )
            // Updates the on-screen state and caches the Boolean at once under the same keys that
            // onCreateView reads.
            Switch(
                checked = bioLogin.value,
                onCheckedChange = {
                    bioLogin.value = it
                    TransactionCoordinator.getInstance().cache("login", "allInOnePrivateUseBiometric", it)
                },
                modifier = Modifier.semantics { }
            )
        }
        BasicSpacer(20)
    }

    /**
     * Matches each allowed feature to a cached item by comparing analyticsID with analyticsName,
     * and appends a disabled item when there is no match. For example, if the manifest allows
     * features A and B and the cache holds only A as enabled, an item for B is appended with
     * false. B's switch then shows off and A's shows on. Appended items are stored only when some
     * switch in this section is toggled.
     */
    @Composable
    fun BiometricFeatureSwitchesSection(
        bioAllowedFeatures: Map<String, FeatureObject>,
        cachedBioFeatures: MutableList<BiometricFeatureItem>
    ) {
        Text("Biometric Feature Protection")
        bioAllowedFeatures.forEach {
            val feature = it.value
            var matchingFeature =
                cachedBioFeatures.find { it.analyticsID == feature.analyticsName }
            if (matchingFeature == null) {
                // The !! throws a NullPointerException if a qualifying feature has no
                // analyticsName.
                matchingFeature = BiometricFeatureItem(feature.analyticsName!!, false)
                cachedBioFeatures.add(matchingFeature)
            }
            // This remember sits inside the loop, so each row keeps its own state by call
            // position, starting from the item's stored flag.
            val featureRowState = remember { mutableStateOf(matchingFeature.biometricEnabled) }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    feature.title ?: "Feature",
                    modifier = Modifier.semantics { },
                    textAlign = TextAlign.Center,
                    fontSize = 15.sp
                )
                Switch(
                    checked = featureRowState.value,
                    onCheckedChange = { isChecked ->
                        featureRowState.value = isChecked
                        matchingFeature.biometricEnabled = isChecked
                        TransactionCoordinator.getInstance().cache("biometricPinProtection", "userEnabledList", ArrayList(cachedBioFeatures))
                    },
                    modifier = Modifier.semantics { }
                )
            }
        }
    }


    override fun onViewInflated() {
    }
}
