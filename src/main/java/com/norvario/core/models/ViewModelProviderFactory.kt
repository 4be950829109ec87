/*
 * Wraps a lambda as a view model factory.
 */
package com.norvario.core.models

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * A [ViewModelProvider.Factory] that builds its view model with [create], for view models that
 * take constructor arguments.
 */
@Suppress("UNCHECKED_CAST")
inline fun <VM : ViewModel> viewModelProviderFactoryOf(
    crossinline create: () -> VM
): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
    // modelClass is ignored; if it does not match VM, the unchecked cast fails only where the
    // result is used.
    override fun <T : ViewModel> create(modelClass: Class<T>): T = create() as T
}
