/*
 * Holds the developer-mode login form's state for Compose and sends the sign-in request through
 * APICoordinator. login() checks the fields, turns loading on and clears any old error, then posts
 * the email and password. The reply delegate turns the JSON into a DeveloperModeLoginModel off the
 * main thread. It then switches to Main, where it turns loading off and either sets errorMessage
 * or publishes the model on login. The field values are read when the request is built, so edits
 * made while the request is in flight don't change it.
 */
package com.norvario.core.features.settings.developer_mode

import android.util.Pair
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.error.OCVLog
import com.norvario.core.models.DeveloperModeLoginModel
import com.norvario.core.transactions.ReturnDelegate
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Developer-mode sign-in: the email and password typed on the login form are posted (signed, like
 * the Settings feature-version submission) and a reply holding a token opens the developer page.
 */
class DeveloperModeLoginViewModel : ViewModel() {

    val email = mutableStateOf("")
    val password = mutableStateOf("")
    val loading = mutableStateOf(false)
    val errorMessage = mutableStateOf<String?>(null)

    private val _login = MutableStateFlow<DeveloperModeLoginModel?>(null)
    /** The signed-in developer's tokens; null until a login succeeds. */
    val login: StateFlow<DeveloperModeLoginModel?> = _login

    private val moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()

    fun login() {
        // Only the email is trimmed for this check, so an email of just spaces is rejected, but a
        // password of spaces passes.
        if (email.value.trim().isEmpty() || password.value.isEmpty()) {
            errorMessage.value = "Enter your email and password."
            return
        }
        // Only the Main coroutine in the reply resets loading, so it stays true for the whole
        // round trip.
        loading.value = true
        errorMessage.value = null
        APICoordinator.getInstance().POST(
            "https://api.vendor.example/",
            "apps/developer/login",
            object : ReturnDelegate<String> {
                override fun receive(value: String?) {
                    // A failed request gives null, an unexpected reply no model
                    val model = try {
                        // A null reply skips parsing, and malformed JSON throws and is logged
                        // below, so both end as a null model and the same error message.
                        if (value == null) null else moshi.adapter(DeveloperModeLoginModel::class.java).fromJson(value)
                    } catch (e: Exception) {
                        OCVLog.e(OCVLog.PARSE, "Developer mode login: " + e.message)
                        null
                    }
                    // The reply arrives on a network thread
                    viewModelScope.launch(Dispatchers.Main) {
                        loading.value = false
                        if (model == null) {
                            errorMessage.value = "Login failed. Check your email and password and try again."
                        } else {
                            // Only the password is cleared on success; the email stays in the
                            // form.
                            password.value = ""
                            // Observers of login react to this non-null value; a failed attempt
                            // leaves the previous value untouched.
                            _login.value = model
                        }
                    }
                }
            },
            Pair("email", email.value.trim()),
            Pair("pass", password.value)
        )
    }
}
