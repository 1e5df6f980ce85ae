/*
 * Draws a clickable channel row, with a private star helper whose glyph and tint follow the
 * channel's isFavorite flag. The row only reads Channel fields and reports taps through onSelect.
 * It keeps no state of its own, so a toggled favorite shows only after the caller recomposes with
 * an updated Channel.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.example.ui.theme.navySurface
import com.example.ui.theme.pureWhite
import com.example.ui.theme.textMuted

/**
 * A favorite gets a filled star in brandGold; any other channel gets the outlined Top10Icons star
 * in onBrand. The content description is the same in both states.
 */
@Composable
private fun FavoriteStarIcon(ch: Channel) {
    Icon(
        imageVector = if (ch.isFavorite) Icons.Filled.Star else Top10Icons.starBorder,
        contentDescription = "Favorite",
        modifier = Modifier.size(26.dp),
        tint     = if (ch.isFavorite) brandGold else onBrand
    )
}

/**
 * A channel row: icon, number and name, and a second line that is the category unless
 * overrideBottomText replaces it. The star is shown only with showFavIcon.
 */
@Composable
fun ChannelListItem(
    channel: Channel,
    showFavIcon: Boolean,
    overrideBottomText: String? = null,
    onSelect: () -> Unit
) {
    // Modifier order matters here. Clip comes before background and clickable, so the fill and the
    // tap ripple keep the 12 dp rounded corners. Padding comes after clickable, so the padded area
    // also responds to taps. The testTag includes the channel id so a test can pick out one row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(navySurface)
            .clickable(onClick = onSelect)
            .padding(12.dp)
            .testTag("channel_list_item_${channel.id}"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TvChannelIcon(size = 44.dp)
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives this column the width left over after the icon and the optional star, so
        // a long name is ellipsized instead of pushing the star out.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "#${channel.channelNumber} ${channel.name}",
                color = pureWhite,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // When overrideBottomText is null, the line shows the channel's category.
            Text(text = overrideBottomText ?: channel.category, color = textMuted, fontSize = 12.sp, maxLines = 1)
        }
        if (showFavIcon) FavoriteStarIcon(channel)
    }
}
