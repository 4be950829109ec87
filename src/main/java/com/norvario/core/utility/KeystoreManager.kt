/*
 * Makes a random 256-bit AES key with the JCA KeyGenerator and keeps it only in memory.
 */
package com.norvario.core.utility

import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * Holds the app's AES secret key. [key] stays null until [generateKey] has run; the key lives
 * as long as the process.
 */
object KeystoreManager {

    private const val ALGORITHM = "AES"
    private const val KEY_SIZE = 256

    @JvmStatic
    var key: SecretKey? = null
        private set

    @JvmStatic
    fun generateKey(): SecretKey {
        val generator = KeyGenerator.getInstance(ALGORITHM)
        generator.init(KEY_SIZE)
        val newKey = generator.generateKey()
        // Each call replaces the held key, so anything sealed with the previous key can no longer
        // be opened through [key].
        key = newKey
        return newKey
    }
}
