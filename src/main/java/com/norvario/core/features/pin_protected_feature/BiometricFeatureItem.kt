/*
 * Serializable record pairing an analytics ID with a biometric-enabled flag.
 */
package com.norvario.core.features.pin_protected_feature

import java.io.Serializable

data class BiometricFeatureItem(
    var analyticsID: String,
    var biometricEnabled: Boolean,
): Serializable
