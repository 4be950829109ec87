package com.norvario.core.features.favorites

import com.norvario.core.manifest.ManifestActivity

/**
 * Builds the fragment's FavoritesViewModel from its "subtypes" argument and its activity.
 */
@Suppress("UNCHECKED_CAST")
fun favoritesViewModelInitializer(fragment: FavoritesFragment): () -> FavoritesViewModel = {
    FavoritesViewModel(fragment.arguments["subtypes"] as List<String>?, fragment.mAct as ManifestActivity)
}
