package com.norvario.core.manifest

import android.app.Application
import android.content.Context
import com.amplifyframework.core.Amplify
import com.amplifyframework.core.AmplifyConfiguration

/**
 * Configures Amplify, whose Auth category serves the "cognito" login type.
 */
class AmplifySetup {

    /**
     * Reads the app's Amplify configuration (res/raw/amplifyconfiguration) and configures Amplify
     * with it for the application. No plugin is added: the Cognito auth plugin is not part of this
     * build, so Amplify.Auth stays unconfigured. Throws AmplifyException when the configuration
     * resource is missing or Amplify was already configured in this process; the caller logs it.
     */
    fun configurePlugins(context: Context, application: Application) {
        val configuration = AmplifyConfiguration.fromConfigFile(context)
        Amplify.configure(configuration, application)
    }
}
