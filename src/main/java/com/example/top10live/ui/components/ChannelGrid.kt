/*
 * Shows a list of channels as a three-column scrolling grid of cards, or a centered message when
 * the list is empty. ChannelGrid owns the grid's scroll state and turns each Channel into a
 * ChannelCard. It binds each card's no-argument callbacks to the caller's handlers, passing that
 * card's channel or its id. Cards keep no state of their own: the Channel passed in sets the
 * favorite icon, and the isActive flag from the grid sets the highlight.
 */
package com.example.top10live.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.R
import com.example.top10live.data.model.Channel
import com.example.ui.theme.borderYellow
import com.example.ui.theme.brandGold
import com.example.ui.theme.brandRed
import com.example.ui.theme.cardBackground
import com.example.ui.theme.navyDark
import com.example.ui.theme.navySurface
import com.example.ui.theme.onBrand
import com.example.ui.theme.pureWhite
import com.example.ui.theme.textMuted

/**
 * The caller owns selection and favorites. This function only reports taps, through
 * onChannelSelected with the whole Channel and through onToggleFavorite with just its id.
 */
@Composable
fun ChannelGrid(
    channels: List<Channel>,
    activeChannel: Channel?,
    onChannelSelected: (Channel) -> Unit,
    onToggleFavorite: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Remembering the state keeps the scroll position across recompositions that do not change the
    // channels list.
    val gridState = rememberLazyGridState()

    // Scroll back to the top whenever the channel list changes
    LaunchedEffect(channels) {
        // The effect restarts only when channels is not equal to the previous list, since effect
        // keys are compared with equals. The index check skips the scroll call when the grid
        // already starts at item 0.
        if (gridState.firstVisibleItemIndex > 0) {
            gridState.scrollToItem(0)
        }
    }

    // An empty list swaps the whole grid for a padded message, so no empty grid is laid out.
    if (channels.isEmpty()) {
        Box(
            modifier = modifier.fillMaxWidth().padding(32.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource(R.string.no_channels),
                color = textMuted,
                fontSize = 15.sp
            )
        }
    } else {
        // GridCells.Fixed(3) always gives three equal columns, whatever the screen width. The
        // 88.dp bottom content padding adds space after the last row, so it can scroll up past the
        // bottom edge.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = modifier
                .fillMaxSize()
                .padding(horizontal = 6.dp)
                .testTag("channel_grid"),
            state = gridState,
            contentPadding = PaddingValues(top = 4.dp, bottom = 88.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // Keying by id lets Compose keep each item's identity when the list is reordered. Ids
            // must be unique in the list, because LazyVerticalGrid throws on duplicate keys. When
            // activeChannel is null, its id is null, so the comparison is false and no card is
            // highlighted.
            items(channels, key = { it.id }) { channel ->
                ChannelCard(
                    channel = channel,
                    isActive = channel.id == activeChannel?.id,
                    onClick = { onChannelSelected(channel) },
                    onToggleFavorite = { onToggleFavorite(channel.id) }
                )
            }
        }
    }
}

/**
 * Draws one channel. A tap anywhere on the card calls onClick, except a tap on the star box, which
 * goes to onToggleFavorite.
 */
@Composable
fun ChannelCard(
    channel: Channel,
    isActive: Boolean,
    onClick: () -> Unit,
    onToggleFavorite: () -> Unit
) {
    // The clip comes before the border and the clickable, so the click ripple stays inside the
    // rounded corners. When isActive is false, then() adds an empty Modifier, so inactive cards
    // have no border at all.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .then(
                if (isActive) Modifier.border(BorderStroke(2.dp, borderYellow), RoundedCornerShape(10.dp))
                else Modifier
            )
            .clickable(onClick = onClick)
            .testTag("channel_card_${channel.id}"),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = cardBackground),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(5.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Top bar: channel number & favorite toggle
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Channel number
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(3.dp))
                        .background(if (isActive) brandRed else navySurface)
                        .padding(horizontal = 4.dp, vertical = 1.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The number is simply joined after a hash sign, so channelNumber 7 shows as
                    // "#7".
                    Text(
                        text = "#" + channel.channelNumber,
                        color = if (isActive) onBrand else pureWhite,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                // Star toggle
                Box(
                    modifier = Modifier
                        .size(18.dp)
                        .clickable(onClick = onToggleFavorite)
                        .testTag("channel_favorite_${channel.id}"),
                    contentAlignment = Alignment.Center
                ) {
                    // The 18.dp box has its own clickable. It handles taps inside it before the
                    // card does, so starring a channel does not also select it. A filled gold star
                    // means the channel is a favorite, and a gray outline means it is not.
                    Icon(
                        imageVector = if (channel.isFavorite) Icons.Filled.Star else Top10Icons.starBorder,
                        contentDescription = "Toggle favorite",
                        modifier = Modifier.size(14.dp),
                        tint = if (channel.isFavorite) brandGold else Color.Gray
                    )
                }
            }

            Spacer(modifier = Modifier.height(2.dp))

            // Logo container
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(Color(0xFFF0F3F8)) // light tinted background
                    .padding(2.dp),
                contentAlignment = Alignment.Center
            ) {
                // isNotBlank sends both empty and whitespace-only URLs to the fallback icon. This
                // avoids an image request that has nothing to load. ContentScale.Fit keeps the
                // whole logo visible inside the 42.dp-high box.
                if (channel.logoUrl.isNotBlank()) {
                    AsyncImage(
                        model = channel.logoUrl,
                        contentDescription = channel.name,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                } else {
                    // The fallback icon is drawn at 20.dp, well under the box height, so cards
                    // with and without logos keep the same overall height.
                    Icon(
                        imageVector = Top10Icons.liveTv,
                        contentDescription = "Channel Logo",
                        modifier = Modifier.size(20.dp),
                        tint = navyDark
                    )
                }
            }

            // The name is limited to one line with an ellipsis, so long names cannot make one card
            // taller than the others in its row.
            Spacer(modifier = Modifier.height(3.dp))

            // Channel name
            Text(
                text = channel.name,
                modifier = Modifier.fillMaxWidth(),
                color = navyDark,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
