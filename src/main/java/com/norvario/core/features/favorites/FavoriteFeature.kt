/*
 * Pairs a manifest feature with an observable flag marking it favorited.
 */
package com.norvario.core.features.favorites

import androidx.compose.runtime.MutableState
import com.norvario.core.models.FeatureObject

data class FavoriteFeature(
    val isFavorited: MutableState<Boolean>,
    val feature: FeatureObject
)
