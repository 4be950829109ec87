/*
 * Renders the developer sign-in form and the developer page as Compose content in an OCVFragment,
 * so the layout and click hooks stay empty. All state sits in DeveloperModeLoginViewModel: the
 * form fields, the error, the loading flag and the login flow. The screen switches to
 * DeveloperModeView as soon as login holds a non-null value, and back to the form if it returns to
 * null. The view model is keyed by a fixed string, so there is one instance per ViewModel store.
 */
package com.norvario.core.features.settings.developer_mode

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.viewModelProviderFactoryOf
import com.norvario.core.utility.OCVArgs

/**
 * Developer Mode (from Settings): a sign-in form; once signed in, the developer page
 * ([DeveloperModeView]).
 */
class DeveloperModeLoginFragment : OCVFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        validate()
        val composeView = ComposeView(requireContext())
        // The composition is disposed with the view tree's lifecycle, not when the view detaches.
        composeView.setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
        )
        composeView.setContent {
            val vm: DeveloperModeLoginViewModel = viewModel(
                key = "DeveloperModeLogin",
                factory = viewModelProviderFactoryOf { DeveloperModeLoginViewModel() }
            )
            // collectAsState recomposes this block on every new login value; null means not signed
            // in.
            val login = vm.login.collectAsState()
            if (login.value != null) {
                // The developer page gets the same view model instance, the one holding login.
                DeveloperModeView(mAct as ManifestActivity, vm)
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The field shows vm.email and writes each change back to it, so the view
                    // model holds the only copy of the text.
                    TextField(
                        value = vm.email.value,
                        onValueChange = { vm.email.value = it },
                        label = { Text("Email") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        modifier = Modifier.fillMaxWidth()
                    )
                    // PasswordVisualTransformation only masks the display; vm.password keeps the
                    // typed text.
                    TextField(
                        value = vm.password.value,
                        onValueChange = { vm.password.value = it },
                        label = { Text("Password") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp)
                    )
                    // The error line appears only while the view model holds a message.
                    vm.errorMessage.value?.let {
                        Text(it, color = Color.Red, modifier = Modifier.padding(top = 8.dp))
                    }
                    // While loading, the button is replaced by a spinner, so a second login cannot
                    // start from this form.
                    if (vm.loading.value) {
                        CircularProgressIndicator(modifier = Modifier.padding(top = 16.dp))
                    } else {
                        // login takes no arguments; it works from the email and password the view
                        // model holds.
                        Button(
                            onClick = { vm.login() },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 16.dp)
                        ) {
                            Text("Log In")
                        }
                    }
                }
            }
        }
        return composeView
    }

    /**
     * Unused, because onCreateView returns the ComposeView directly; this is also why
     * onViewInflated and onClick are empty.
     */
    override fun setLayoutID() {
    }

    override fun onViewInflated() {
    }

    override fun onClick(v: View?) {
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            // The OCVArgs are stored in the bundle under "args", and the coordinator activity is
            // attached first.
            val fragment = DeveloperModeLoginFragment()
            fragment.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.setArguments(bundle)
            return fragment
        }
    }
}
