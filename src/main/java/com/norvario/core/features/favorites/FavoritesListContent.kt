package com.norvario.core.features.favorites

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState

/**
 * Rows of the favorites list: one card per feature whose title contains the search text (any
 * case); every feature while the search is empty.
 */
fun favoritesListContent(
    search: MutableState<String>,
    features: List<FavoriteFeature>,
    fragment: FavoritesFragment,
    onFavorite: (FavoriteFeature) -> Unit
): LazyListScope.() -> Unit = {
    val shown = features.filter { it.feature.title?.contains(search.value, ignoreCase = true) ?: search.value.isEmpty() }
    items(shown) { feature ->
        fragment.FavoriteCard(feature = feature, onFavorite = onFavorite)
    }
}
