/*
 * Shows the list of recently watched channels under the shared top header. An empty list gets a
 * muted message; otherwise each row comes after it, followed by a closing block with a TV mark and
 * a go-home button. All data arrives as parameters and every user action leaves through a
 * callback, so the screen keeps no state of its own. Each row's bottom text is a relative time
 * picked from a fixed list by the row's position, not read from the channel. TvChannelIcon and
 * CommonButton are small helpers that build that closing block.
 */
package com.example.top10live.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.top10live.data.model.Channel
import com.example.top10live.data.model.ScreenRoute
import com.example.top10live.ui.components.TopHeader
import com.example.ui.theme.navyBackground
import com.example.ui.theme.pureWhite
import com.example.ui.theme.textMuted
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import com.example.top10live.ui.components.Top10Icons
import com.example.ui.theme.brandGold
import com.example.ui.theme.brandRed
import com.example.ui.theme.navySurface
import com.example.ui.theme.onBrand

@Composable
fun RecentlyScreen(
    channels: List<Channel>,
    activeChannel: Channel?,
    onlineUsersCount: Int,
    isSearchOpen: Boolean,
    searchQuery: String,
    currentRoute: ScreenRoute,
    onToggleSearch: () -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onNavigateFavorites: () -> Unit,
    onNavigateHome: () -> Unit,
    onChannelSelected: (Channel) -> Unit,
    onBack: () -> Unit
) {
    // While this screen is in composition, the system back gesture goes to onBack, so the caller
    // decides where back leads instead of the default activity behaviour.
    BackHandler { onBack() }

    // Relative watch times, cycled by item index
    val recentTimeList = listOf("২ ঘণ্টা আগে", "৪ ঘণ্টা আগে", "৫ ঘণ্টা আগে", "৬ ঘণ্টা আগে", "৪ ঘণ্টা আগে", "৮ ঘণ্টা আগে")

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(navyBackground)
            .testTag("recently_screen"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TopHeader(
            onlineUsersCount = onlineUsersCount,
            isSearchOpen = isSearchOpen,
            searchQuery = searchQuery,
            currentRoute = currentRoute,
            onToggleSearch = onToggleSearch,
            onSearchQueryChange = onSearchQueryChange,
            onNavigateFavorites = onNavigateFavorites,
            onNavigateHome = onNavigateHome
        )

        Spacer(modifier = Modifier.height(12.dp))

        Text(
            text = stringResource(id = R.string.recently_watched),
            color = pureWhite,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 16.dp)
        )

        Spacer(modifier = Modifier.height(14.dp))

        // Only this branch shows the empty message, and it fills the remaining height to center
        // it; the closing block with the home button appears only when there is at least one
        // channel.
        if (channels.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize().padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(text = stringResource(id = R.string.no_recent), color = textMuted, fontSize = 14.sp)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp),
                contentPadding = PaddingValues(bottom = 90.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The modulo cycles through the times, so they repeat every six rows: row index 7
                // takes entry 1, because 7 % 6 = 1. The list is fixed and non-empty, so the modulo
                // never divides by zero.
                itemsIndexed(channels) { index, channel ->
                    val recentTime = recentTimeList[index % recentTimeList.size]
                    // The cycled time goes in as the row's bottom text, with the favourite icon
                    // turned off. The onSelect lambda captures this row's channel, so the callback
                    // receives exactly the item that was tapped.
                    ChannelListItem(
                        channel = channel,
                        showFavIcon = false,
                        overrideBottomText = recentTime,
                        onSelect = { onChannelSelected(channel) }
                    )
                }

                // A single item added after all channel rows, so the icon and button scroll with
                // the list rather than staying pinned.
                item {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 36.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        TvChannelIcon(size = 72.dp, double = true)
                        Spacer(modifier = Modifier.height(12.dp))
                        CommonButton(
                            text = stringResource(id = R.string.go_home),
                            onClick = onNavigateHome,
                            iconResId = R.drawable.ic_home,
                            modifier = Modifier.width(132.dp).height(48.dp)
                        )
                    }
                }
            }
        }
    }
}

/** The TV mark in a circle; double adds a gold ring around it. */
@Composable
fun TvChannelIcon(size: Dp, double: Boolean = false) {
    // With size 72dp and double set, the gold ring is 72/12 = 6dp wide and the padding is 72/8 =
    // 9dp. That leaves a 54dp navy circle holding a 36dp icon. The second clip, after the padding,
    // keeps the inner background round. Without double there is no ring or padding, and the navy
    // fills the whole circle.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .then(if (double) Modifier.border(BorderStroke(size / 12, brandGold), CircleShape) else Modifier)
            .padding(if (double) size / 8 else 0.dp)
            .clip(CircleShape)
            .background(navySurface),
        contentAlignment = Alignment.Center
    ) {
        Icon(Top10Icons.liveTv, contentDescription = null, modifier = Modifier.size(size / 2), tint = brandGold)
    }
}

@Composable
fun CommonButton(text: String, onClick: () -> Unit, iconResId: Int, modifier: Modifier = Modifier) {
    // The test tag is chained onto the caller's modifier, so the caller's size still applies;
    // every CommonButton carries the same tag.
    Button(
        onClick = onClick,
        modifier = modifier.testTag("common_button"),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = brandRed, contentColor = onBrand)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon is decorative, with no content description, so the text alone carries the
            // meaning. maxLines = 1 keeps the label on one line inside a fixed-width button such
            // as the 132dp one above.
            Icon(painterResource(iconResId), contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text(text = text, fontWeight = FontWeight.Bold, maxLines = 1)
        }
    }
}
