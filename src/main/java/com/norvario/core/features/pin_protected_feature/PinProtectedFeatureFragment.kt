/*
 * Works in two layers of pin_protected_feature_frag: a Compose cover and a container under it. The
 * cover is redrawn from the view model's fraggyVisible and hideBackgroundContent states. PinEntry
 * only collects the PIN and hands it to logIn; the view model decides the outcome. When
 * fraggyVisible turns true, the LaunchedEffect calls showFeature, which adds the feature's
 * fragment to the container as a child. The cover then draws nothing.
 */
package com.norvario.core.features.pin_protected_feature

import android.os.Bundle
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelProvider
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.FeatureObject
import com.norvario.core.models.viewModelProviderFactoryOf
import com.norvario.core.utility.OCVArgs

/**
 * The screen of a pin-protected feature (a feature with a pinID): a PIN entry over an empty
 * container. PinProtectedFeatureViewModel checks the PIN (or logs in by itself with a remembered PIN,
 * after a biometric prompt when the user turned that on); once it is verified (fraggyVisible) the
 * feature's own screen is embedded in the container and the PIN entry goes away.
 *
 * Arguments: "featureObject" (the protected FeatureObject), "toolbar" (Boolean).
 */
class PinProtectedFeatureFragment : OCVFragment() {

    /**
     * Set in onViewInflated. PinEntry and showFeature read it, so both depend on that having run
     * first.
     */
    private lateinit var vm: PinProtectedFeatureViewModel

    override fun setLayoutID() {
        layoutID = R.layout.pin_protected_feature_frag
    }

    override fun onClick(v: View?) {}

    override fun onViewInflated() {
        val featureObject = arguments["featureObject"] as FeatureObject
        // The toolbar is used when the argument is absent.
        val toolbar = arguments["toolbar"] as Boolean? ?: true
        mAct.startLoading()
        // Scoped to this fragment. The factory runs only when no model is stored, so a re-inflated
        // view finds the existing model and its verification state.
        vm = ViewModelProvider(
            this,
            viewModelProviderFactoryOf { PinProtectedFeatureViewModel(mAct as ManifestActivity, this, toolbar, featureObject) }
        )[PinProtectedFeatureViewModel::class.java]

        val cover = findViewById<ComposeView>(R.id.pin_protected_feature_cover)
        cover.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        cover.setContent {
            // Keyed on fraggyVisible, so the effect restarts on every change but acts only on
            // true. The fragment transaction runs as an effect, not during composition.
            LaunchedEffect(vm.fraggyVisible.value) {
                if (vm.fraggyVisible.value) showFeature()
            }
            // Once verified, the cover composes nothing and the embedded feature shows through.
            if (vm.fraggyVisible.value) return@setContent
            // While the biometric prompt is up, only a plain background shows.
            if (vm.hideBackgroundContent.value) {
                Box(Modifier.fillMaxSize().background(Color.White))
                return@setContent
            }
            PinEntry()
        }
    }

    @androidx.compose.runtime.Composable
    private fun PinEntry() {
        // The typed PIN lives only while PinEntry is composed. It starts empty again after the
        // cover has shown something else.
        val pin = remember { mutableStateOf("") }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The feature's title, or fixed text when it has none.
            Text(
                text = vm.featureObject.title ?: "Protected content",
                fontSize = 22.sp,
                textAlign = TextAlign.Center
            )
            Text(
                text = "Enter the PIN to continue",
                fontSize = 16.sp,
                color = Color.Gray,
                modifier = Modifier.padding(top = 8.dp, bottom = 16.dp)
            )
            OutlinedTextField(
                value = pin.value,
                onValueChange = { pin.value = it },
                label = { Text("PIN") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                modifier = Modifier.fillMaxWidth()
            )
            // The biometric option is offered only when the manifest allows it for a remembered PIN
            // and the device supports it.
            if (vm.biometricsManifestEnabled && vm.featureObject.rememberPin && (mAct as ManifestActivity).checkSupportForBiometric()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "Use biometrics next time", fontSize = 16.sp, modifier = Modifier.weight(1f))
                    Switch(
                        checked = vm.biometricsUserEnabled.value,
                        onCheckedChange = { vm.biometricsUserEnabled.value = it }
                    )
                }
            }
            Button(
                onClick = {
                    mAct.hideKeyboard()
                    val entered = pin.value.trim()
                    if (entered.isEmpty()) {
                        mAct.displayToast("Please enter the PIN.")
                    } else {
                        vm.logIn(entered, vm.featureObject)
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = Color(mAct.appColor)),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp)
            ) {
                Text(text = "Continue", color = Color(android.graphics.Color.parseColor(mAct.contrastColorHex)))
            }
        }
    }

    /** Embeds the feature's own screen once the PIN is verified (hasCompletedPinProtect is set). */
    private fun showFeature() {
        // The effect can run again while fraggyVisible stays true. The check keeps a second copy
        // of the feature out of the container.
        if (childFragmentManager.findFragmentById(R.id.pin_protected_feature_container) != null) return
        val frag = ManifestActionRunner.getInstance().getFragmentFromFeature(
            vm.featureObject,
            (mAct as ManifestActivity).parser.appManifest,
            vm.usesToolbar
        )
        // With no fragment for the feature, the toast is all the user sees, because the cover has
        // already stopped drawing the PIN entry.
        if (frag == null) {
            mAct.displayToast("This feature is not available.")
            return
        }
        // Added through childFragmentManager, so the feature's screen lives and is destroyed with
        // this fragment.
        childFragmentManager.beginTransaction()
            .add(R.id.pin_protected_feature_container, frag)
            .commit()
    }

    companion object {
        /**
         * The OCVArgs go into the bundle whole, as one Serializable under "args", as in the other
         * newInstance methods.
         */
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment = PinProtectedFeatureFragment()
            fragment.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.setArguments(bundle)
            return fragment
        }
    }
}
