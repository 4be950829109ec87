/*
 * Sets up Amplify with its Cognito auth plugin from the app's bundled configuration file.
 */
package com.norvario.core.manifest

import android.app.Application
import android.content.Context
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.amplifyframework.core.Amplify
import com.amplifyframework.core.AmplifyConfiguration

/**
 * Configures Amplify, whose Auth category serves the "cognito" login type.
 */
class AmplifySetup {

    /**
     * Adds the Cognito auth plugin and configures Amplify for the application with the app's
     * Amplify configuration (res/raw/amplifyconfiguration), which holds the plugin's settings.
     * Throws AmplifyException when Amplify was already configured in this process (a recreated
     * activity); the caller logs it.
     */
    fun configurePlugins(context: Context, application: Application) {
        // Amplify takes plugins only before configure, so the plugin is added first.
        Amplify.addPlugin(AWSCognitoAuthPlugin())
        // fromConfigFile reads the configuration resource through context and throws if it is
        // missing or malformed.
        val configuration = AmplifyConfiguration.fromConfigFile(context)
        Amplify.configure(configuration, application)
    }
}
