package com.norvario.core.features.favorites

/**
 * Tapping a feature's card adds it to or removes it from the favorites.
 */
fun favoriteClickHandler(vm: FavoritesViewModel): (FavoriteFeature) -> Unit = { feature ->
    vm.toggleFavorite(feature)
}
