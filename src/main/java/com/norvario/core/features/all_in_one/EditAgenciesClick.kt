/*
 * Flips the fragment's shared newEditFlag; the fragment hides its list footer while the flag is
 * true.
 */
package com.norvario.core.features.all_in_one

/**
 * The Edit link of the "Your Agencies" header: turns the favourites' edit mode (the red remove
 * buttons) on or off.
 */
internal class EditAgenciesClick(private val fragment: AllInOneFragment) : () -> Unit {
    override fun invoke() {
        fragment.newEditFlag.value = !fragment.newEditFlag.value
    }
}
