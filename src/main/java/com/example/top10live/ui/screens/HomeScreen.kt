/*
 * Builds the home page as one vertical column: a header, the live player, an optional player
 * banner, an optional news ticker, an optional home banner, category tabs, and a bottom area that
 * fills the remaining height. HomeScreen holds no state of its own: every value arrives as a
 * parameter and every user action goes out through a callback. Visibility flags for the ticker and
 * banners feed two gaps that are added to the player's height, so space those sections leave empty
 * goes to the player. The bottom area shows a spinner, a ServerMessage with retry, or the channel
 * grid.
 */
package com.example.top10live.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.top10live.data.config.AppSettings
import com.example.top10live.data.model.AdConfig
import com.example.top10live.data.model.Announcement
import com.example.top10live.data.model.BannerAd
import com.example.top10live.data.model.Category
import com.example.top10live.data.model.Channel
import com.example.top10live.data.model.PlayerState
import com.example.top10live.data.model.ScreenRoute
import com.example.top10live.player.Top10PlayerManager
import com.example.top10live.ui.components.CategoryTabs
import com.example.top10live.ui.components.ChannelGrid
import com.example.top10live.ui.components.HomeBannerSlot
import com.example.top10live.ui.components.LivePlayerSection
import com.example.top10live.ui.components.NewsTicker
import com.example.top10live.ui.components.TopHeader
import com.example.top10live.ui.components.isBannerRenderable
import com.example.ui.theme.brandGold
import com.example.ui.theme.brandRed
import com.example.ui.theme.navyBackground
import com.example.ui.theme.textMuted

@Composable
fun HomeScreen(
    playerManager: Top10PlayerManager,
    playerState: PlayerState,
    isPlaying: Boolean,
    errorMessage: String?,
    activeChannel: Channel?,
    channels: List<Channel>,
    categories: List<Category>,
    selectedCategory: String,
    announcement: Announcement,
    tickerEnabled: Boolean = true,
    banner: BannerAd? = null,
    playerBanner: BannerAd? = null,
    adConfig: AdConfig = AdConfig(),
    onlineUsersCount: Int,
    isSearchOpen: Boolean,
    searchQuery: String,
    currentRoute: ScreenRoute,
    isLoading: Boolean = false,
    loadError: String? = null,
    onRetry: () -> Unit = {},
    onCategorySelected: (String) -> Unit,
    onChannelSelected: (Channel) -> Unit,
    onToggleFavorite: (String) -> Unit,
    onToggleSearch: () -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onNavigateFavorites: () -> Unit,
    onNavigateHome: () -> Unit,
    onOpenFullscreen: () -> Unit,
    onBack: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Children are laid out top to bottom in the order they appear below, so moving a call here
    // moves that section on screen.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(navyBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Fixed Top Header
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



        // Video Player Section
        val tickerVisible = tickerEnabled && AppSettings.notifications && announcement.text.isNotBlank()
        // These flags use the same banner and config that are handed to the two HomeBannerSlot
        // calls below, so the height bonus follows what those slots are given.
        val bannerVisible = isBannerRenderable(banner, adConfig)
        val playerBannerVisible = isBannerRenderable(playerBanner, adConfig)
        // A 22dp gap is added for the ticker when it is hidden, and another
        // when neither banner renders.
        val topGap = if (tickerVisible) 0.dp else 22.dp
        // One shared gap covers both banners: it is 22dp only when neither banner renders, not
        // 22dp per missing banner.
        val bottomGap = if (bannerVisible || playerBannerVisible) 0.dp else 22.dp
        // Worked sizes: with the ticker hidden and no banner, heightBoost is 22 + 22 = 44dp; with
        // the ticker shown and either banner present, it is 0dp; with only one of the two shown,
        // it is 22dp.
        LivePlayerSection(
            playerManager = playerManager,
            playerState = playerState,
            isPlaying = isPlaying,
            errorMessage = errorMessage,
            activeChannel = activeChannel,
            onOpenFullscreen = onOpenFullscreen,
            heightBoost = topGap + bottomGap
        )

        // Player banner
        HomeBannerSlot(banner = playerBanner, config = adConfig, slotTag = "player_banner_slot")

        // Scrolling News Ticker — also gated by the in-app "Notifications"
        // setting.
        if (tickerVisible) {
            // The ticker is composed under the same tickerVisible flag that set topGap, so the
            // player only grows when the ticker really takes no space.
            NewsTicker(
                announcement = announcement
            )
        }

        // Home banner
        HomeBannerSlot(banner = banner, config = adConfig)

        // Category Filter Tabs
        CategoryTabs(
            categories = categories,
            selectedCategory = selectedCategory,
            onCategorySelected = onCategorySelected
        )

        // Scrollable Channels List
        if (isLoading) {
            // Loading is checked first, so a spinner wins even when loadError is also set.
            // weight(1f) gives this box the height left after the fixed sections above.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // The indicator is centred by the Box's contentAlignment inside the weighted area.
                CircularProgressIndicator(color = brandGold)
            }
        } else if (!loadError.isNullOrBlank()) {
            // A load error, shown in place of the channel grid.
            ServerMessage(
                message = loadError,
                onRetry = onRetry,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            )
        } else {
            // weight(1f) matches the spinner and error branches, so the sections above keep their
            // place when the state changes. A blank or null loadError falls through to this grid.
            ChannelGrid(
                channels = channels,
                activeChannel = activeChannel,
                onChannelSelected = onChannelSelected,
                onToggleFavorite = onToggleFavorite,
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/** Shown when a feed fails to load, in place of the channel grid. */
@Composable
private fun ServerMessage(
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier, which carries weight and full width, is applied first and this
    // padding second, so the 24dp inset sits inside the weighted area. Content is centred both
    // ways within it.
    Column(
        modifier = modifier.padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The icon has a null content description because the message text next to it says what
        // went wrong.
        Icon(
            imageVector = Icons.Default.Info,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = textMuted
        )
        // These spacers fix the gaps at 10dp between icon and message and 14dp between message and
        // button.
        Spacer(Modifier.height(10.dp))
        Text(
            text = message,
            color = textMuted,
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(14.dp))
        // The button keeps no state and only calls onRetry. HomeScreen passes its own onRetry
        // here, which does nothing by default unless the caller supplies one.
        Button(
            onClick = onRetry,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = brandRed
            )
        ) {
            // A small refresh icon sits to the left of the label inside the button's row content.
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
            Spacer(Modifier.width(6.dp))
            // The label comes from the retry string resource, so its text follows the app's
            // localized strings.
            Text(stringResource(R.string.retry), fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}
