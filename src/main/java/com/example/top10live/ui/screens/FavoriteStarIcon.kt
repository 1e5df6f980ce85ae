package com.example.top10live.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.top10live.data.model.Channel
import com.example.top10live.ui.components.Top10Icons
import com.example.ui.theme.brandGold
import com.example.ui.theme.onBrand

@Composable
private fun FavoriteStarIcon(ch: Channel) {
    // Icon shape and tint both switch on isFavorite, while the content description stays
    // "Favorite" in either state.
    Icon(
        imageVector = if (ch.isFavorite) Icons.Filled.Star else Top10Icons.starBorder,
        contentDescription = "Favorite",
        modifier = Modifier.size(26.dp),
        tint     = if (ch.isFavorite) brandGold else onBrand
    )
}
