/*
 * Draws one favorite card as a single row: the feature's title, then a star. The star's colour and
 * spoken description both follow feature.isFavorited.
 */
package com.norvario.core.features.favorites

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Inside of a feature's card: its title, and a star that is gold while the feature is a favorite
 * and grey otherwise.
 */
@Composable
fun favoriteCardContent(feature: FavoriteFeature) {
    // Padding is inside the full width, so the row's content keeps 16 dp from each side.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the title all the width left after the 28 dp star, so a long title
        // wraps instead of pushing the star out. A missing title shows as empty text.
        Text(
            text = feature.feature.title ?: "",
            modifier = Modifier.weight(1f),
            fontSize = 16.sp,
            color = Color.Black
        )
        // The description changes with the state so screen readers hear what the gold or grey
        // colour shows.
        Icon(
            imageVector = Icons.Filled.Star,
            contentDescription = if (feature.isFavorited.value) "Favorited" else "Not favorited",
            modifier = Modifier.size(28.dp),
            tint = if (feature.isFavorited.value) Color(0xFFFFC107) else Color(0xFFCCCCCC)
        )
    }
}
