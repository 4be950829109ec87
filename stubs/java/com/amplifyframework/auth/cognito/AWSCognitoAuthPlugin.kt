// Stand-in for Amplify's Cognito Auth plugin (aws-auth-cognito), a sign-in service that is not
// rebuilt and whose served versions don't fit the build's Amplify core 1.35.1. It signs users in
// against the "users" of its own plugin configuration (res/raw/amplifyconfiguration.json,
// auth.plugins.awsCognitoAuthPlugin) and keeps the signed-in user in the app's SharedPreferences,
// as the real plugin keeps its tokens. Only what the app calls is served: fetchAuthSession,
// signIn, resetPassword, signOut, getCurrentUser; every other member fails through its error
// callback.
package com.amplifyframework.auth.cognito

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.amplifyframework.auth.AuthCodeDeliveryDetails
import com.amplifyframework.auth.AuthDevice
import com.amplifyframework.auth.AuthException
import com.amplifyframework.auth.AuthPlugin
import com.amplifyframework.auth.AuthProvider
import com.amplifyframework.auth.AuthSession
import com.amplifyframework.auth.AuthUser
import com.amplifyframework.auth.AuthUserAttribute
import com.amplifyframework.auth.AuthUserAttributeKey
import com.amplifyframework.auth.options.AuthConfirmResetPasswordOptions
import com.amplifyframework.auth.options.AuthConfirmSignInOptions
import com.amplifyframework.auth.options.AuthConfirmSignUpOptions
import com.amplifyframework.auth.options.AuthResendSignUpCodeOptions
import com.amplifyframework.auth.options.AuthResendUserAttributeConfirmationCodeOptions
import com.amplifyframework.auth.options.AuthResetPasswordOptions
import com.amplifyframework.auth.options.AuthSignInOptions
import com.amplifyframework.auth.options.AuthSignOutOptions
import com.amplifyframework.auth.options.AuthSignUpOptions
import com.amplifyframework.auth.options.AuthUpdateUserAttributeOptions
import com.amplifyframework.auth.options.AuthUpdateUserAttributesOptions
import com.amplifyframework.auth.options.AuthWebUISignInOptions
import com.amplifyframework.auth.result.AuthResetPasswordResult
import com.amplifyframework.auth.result.AuthSignInResult
import com.amplifyframework.auth.result.AuthSignUpResult
import com.amplifyframework.auth.result.AuthUpdateAttributeResult
import com.amplifyframework.auth.result.step.AuthNextResetPasswordStep
import com.amplifyframework.auth.result.step.AuthNextSignInStep
import com.amplifyframework.auth.result.step.AuthResetPasswordStep
import com.amplifyframework.auth.result.step.AuthSignInStep
import com.amplifyframework.core.Action
import com.amplifyframework.core.Consumer
import org.json.JSONObject

/**
 * Sign-in compares the password in plain text with the users listed in the plugin configuration,
 * and nothing goes to a Cognito user pool. The library's plugin signs users in against the pool
 * that its configuration names and reads no users list.
 */
class AWSCognitoAuthPlugin : AuthPlugin<Void?>() {

    /** Password and e-mail of each configured user, by user name. */
    private val users = HashMap<String, Pair<String, String?>>()
    private var preferences: SharedPreferences? = null

    override fun getPluginKey(): String = "awsCognitoAuthPlugin"

    override fun getVersion(): String = "1.35.1-standin"

    /**
     * Always null, where the library's plugin returns its AWSMobileClient as the escape hatch.
     */
    override fun getEscapeHatch(): Void? = null

    /** Reads {"users":[{"username","password","email"}]} of the plugin's configuration. */
    override fun configure(pluginConfiguration: JSONObject?, context: Context) {
        users.clear()
        val list = pluginConfiguration?.optJSONArray("users")
        for (i in 0 until (list?.length() ?: 0)) {
            val user = list!!.getJSONObject(i)
            users[user.getString("username")] = Pair(user.getString("password"), user.optString("email").ifEmpty { null })
        }
        preferences = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    }

    private val signedInUser: String?
        get() = preferences?.getString(SIGNED_IN_USER, null)?.takeIf { users.containsKey(it) }

    override fun fetchAuthSession(onSuccess: Consumer<AuthSession>, onError: Consumer<AuthException>) {
        // Gives a plain AuthSession that holds only the signed-in flag, and onError is never
        // called. The library gives an AWSCognitoAuthSession that also carries tokens, AWS
        // credentials and the identity id.
        onSuccess.accept(AuthSession(signedInUser != null))
    }

    /**
     * Both the user id and the user name are the stored user name, where the library gives the
     * Cognito user's sub as the id.
     */
    override fun getCurrentUser(): AuthUser? = signedInUser?.let { AuthUser(it, it) }

    override fun signIn(username: String?, password: String?, options: AuthSignInOptions, onSuccess: Consumer<AuthSignInResult>, onError: Consumer<AuthException>) =
        signIn(username, password, onSuccess, onError)

    override fun signIn(username: String?, password: String?, onSuccess: Consumer<AuthSignInResult>, onError: Consumer<AuthException>) {
        val user = users[username]
        when {
            user == null -> onError.accept(AuthException.UserNotFoundException(null))
            user.first != password -> onError.accept(AuthException.NotAuthorizedException(null))
            else -> {
                preferences?.edit()?.putString(SIGNED_IN_USER, username)?.apply()
                onSuccess.accept(AuthSignInResult(true, AuthNextSignInStep(AuthSignInStep.DONE, emptyMap(), null)))
            }
        }
    }

    override fun resetPassword(username: String, options: AuthResetPasswordOptions, onSuccess: Consumer<AuthResetPasswordResult>, onError: Consumer<AuthException>) =
        resetPassword(username, onSuccess, onError)

    /** A known user is sent a code to the e-mail of the configuration (the next step confirms it). */
    override fun resetPassword(username: String, onSuccess: Consumer<AuthResetPasswordResult>, onError: Consumer<AuthException>) {
        val user = users[username] ?: return onError.accept(AuthException.UserNotFoundException(null))
        // No code is made or e-mailed: only the delivery details are reported. Because
        // confirmResetPassword always fails below, a password never changes, unlike the library,
        // where Cognito sends the code and the confirm step sets the new password.
        onSuccess.accept(AuthResetPasswordResult(false, AuthNextResetPasswordStep(
            AuthResetPasswordStep.CONFIRM_RESET_PASSWORD_WITH_CODE, emptyMap(),
            AuthCodeDeliveryDetails(user.second ?: username, AuthCodeDeliveryDetails.DeliveryMedium.EMAIL))))
    }

    override fun signOut(onSuccess: Action, onError: Consumer<AuthException>) {
        // Only the stored name is removed: no tokens are revoked and onError is never called.
        preferences?.edit()?.remove(SIGNED_IN_USER)?.apply()
        onSuccess.call()
    }

    override fun signOut(options: AuthSignOutOptions, onSuccess: Action, onError: Consumer<AuthException>) = signOut(onSuccess, onError)

    private fun unsupported(name: String) =
        AuthException("$name is not served by the Cognito stand-in.", "Use signIn, resetPassword or signOut.")

    override fun signUp(username: String, password: String, options: AuthSignUpOptions, onSuccess: Consumer<AuthSignUpResult>, onError: Consumer<AuthException>) = onError.accept(unsupported("signUp"))
    override fun confirmSignUp(username: String, confirmationCode: String, options: AuthConfirmSignUpOptions, onSuccess: Consumer<AuthSignUpResult>, onError: Consumer<AuthException>) = onError.accept(unsupported("confirmSignUp"))
    override fun confirmSignUp(username: String, confirmationCode: String, onSuccess: Consumer<AuthSignUpResult>, onError: Consumer<AuthException>) = onError.accept(unsupported("confirmSignUp"))
    override fun resendSignUpCode(username: String, options: AuthResendSignUpCodeOptions, onSuccess: Consumer<AuthSignUpResult>, onError: Consumer<AuthException>) = onError.accept(unsupported("resendSignUpCode"))
    override fun resendSignUpCode(username: String, onSuccess: Consumer<AuthSignUpResult>, onError: Consumer<AuthException>) = onError.accept(unsupported("resendSignUpCode"))
    override fun confirmSignIn(confirmationCode: String, options: AuthConfirmSignInOptions, onSuccess: Consumer<AuthSignInResult>, onError: Consumer<AuthException>) = onError.accept(unsupported("confirmSignIn"))
    override fun confirmSignIn(confirmationCode: String, onSuccess: Consumer<AuthSignInResult>, onError: Consumer<AuthException>) = onError.accept(unsupported("confirmSignIn"))
    override fun signInWithSocialWebUI(provider: AuthProvider, callingActivity: Activity, onSuccess: Consumer<AuthSignInResult>, onError: Consumer<AuthException>) = onError.accept(unsupported("signInWithSocialWebUI"))
    override fun signInWithSocialWebUI(provider: AuthProvider, callingActivity: Activity, options: AuthWebUISignInOptions, onSuccess: Consumer<AuthSignInResult>, onError: Consumer<AuthException>) = onError.accept(unsupported("signInWithSocialWebUI"))
    override fun signInWithWebUI(callingActivity: Activity, onSuccess: Consumer<AuthSignInResult>, onError: Consumer<AuthException>) = onError.accept(unsupported("signInWithWebUI"))
    override fun signInWithWebUI(callingActivity: Activity, options: AuthWebUISignInOptions, onSuccess: Consumer<AuthSignInResult>, onError: Consumer<AuthException>) = onError.accept(unsupported("signInWithWebUI"))
    /**
     * The redirect intent is ignored, where the library completes a hosted-UI sign-in from it.
     */
    override fun handleWebUISignInResponse(intent: Intent?) {}
    override fun rememberDevice(onSuccess: Action, onError: Consumer<AuthException>) = onError.accept(unsupported("rememberDevice"))
    override fun forgetDevice(onSuccess: Action, onError: Consumer<AuthException>) = onError.accept(unsupported("forgetDevice"))
    override fun forgetDevice(device: AuthDevice, onSuccess: Action, onError: Consumer<AuthException>) = onError.accept(unsupported("forgetDevice"))
    override fun fetchDevices(onSuccess: Consumer<List<AuthDevice>>, onError: Consumer<AuthException>) = onError.accept(unsupported("fetchDevices"))
    override fun confirmResetPassword(newPassword: String, confirmationCode: String, options: AuthConfirmResetPasswordOptions, onSuccess: Action, onError: Consumer<AuthException>) = onError.accept(unsupported("confirmResetPassword"))
    override fun confirmResetPassword(newPassword: String, confirmationCode: String, onSuccess: Action, onError: Consumer<AuthException>) = onError.accept(unsupported("confirmResetPassword"))
    override fun updatePassword(oldPassword: String, newPassword: String, onSuccess: Action, onError: Consumer<AuthException>) = onError.accept(unsupported("updatePassword"))
    override fun fetchUserAttributes(onSuccess: Consumer<List<AuthUserAttribute>>, onError: Consumer<AuthException>) = onError.accept(unsupported("fetchUserAttributes"))
    override fun updateUserAttribute(attribute: AuthUserAttribute, options: AuthUpdateUserAttributeOptions, onSuccess: Consumer<AuthUpdateAttributeResult>, onError: Consumer<AuthException>) = onError.accept(unsupported("updateUserAttribute"))
    override fun updateUserAttribute(attribute: AuthUserAttribute, onSuccess: Consumer<AuthUpdateAttributeResult>, onError: Consumer<AuthException>) = onError.accept(unsupported("updateUserAttribute"))
    override fun updateUserAttributes(attributes: List<AuthUserAttribute>, options: AuthUpdateUserAttributesOptions, onSuccess: Consumer<Map<AuthUserAttributeKey, AuthUpdateAttributeResult>>, onError: Consumer<AuthException>) = onError.accept(unsupported("updateUserAttributes"))
    override fun updateUserAttributes(attributes: List<AuthUserAttribute>, onSuccess: Consumer<Map<AuthUserAttributeKey, AuthUpdateAttributeResult>>, onError: Consumer<AuthException>) = onError.accept(unsupported("updateUserAttributes"))
    override fun resendUserAttributeConfirmationCode(attributeKey: AuthUserAttributeKey, options: AuthResendUserAttributeConfirmationCodeOptions, onSuccess: Consumer<AuthCodeDeliveryDetails>, onError: Consumer<AuthException>) = onError.accept(unsupported("resendUserAttributeConfirmationCode"))
    override fun resendUserAttributeConfirmationCode(attributeKey: AuthUserAttributeKey, onSuccess: Consumer<AuthCodeDeliveryDetails>, onError: Consumer<AuthException>) = onError.accept(unsupported("resendUserAttributeConfirmationCode"))
    override fun confirmUserAttribute(attributeKey: AuthUserAttributeKey, confirmationCode: String, onSuccess: Action, onError: Consumer<AuthException>) = onError.accept(unsupported("confirmUserAttribute"))
    override fun deleteUser(onSuccess: Action, onError: Consumer<AuthException>) = onError.accept(unsupported("deleteUser"))

    companion object {
        private const val PREFERENCES = "amplify_auth_cognito_standin"
        private const val SIGNED_IN_USER = "signedInUser"
    }
}
