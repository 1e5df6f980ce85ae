/*
 * Hosts the whole Compose UI in one activity whose resources use the locale read from AppSettings,
 * applied while the base context is attached. MainApp collects every state flow it needs from the
 * activity's MainViewModel and its playerManager, then picks one screen from the current route.
 * Fullscreen player, TV interface and web link fill the screen alone; every other route sits in a
 * Scaffold with a four-tab bottom bar built from CompactNavItem. Screens get state as plain values
 * and report back only through callbacks into the view model, mostly navigateTo, so the route flow
 * is the single source of which screen shows. A LaunchedEffect also switches HOME to the
 * fullscreen player when a non-TV device turns to landscape, and back again.
 */
package com.example

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.top10live.data.config.AppSettings
import com.example.top10live.data.model.ScreenRoute
import com.example.top10live.ui.MainViewModel
import com.example.top10live.ui.screens.CategoriesScreen
import com.example.top10live.ui.screens.FullscreenPlayerScreen
import com.example.top10live.ui.screens.HomeScreen
import com.example.top10live.ui.screens.LinksScreen
import com.example.top10live.ui.screens.RecentlyScreen
import com.example.top10live.ui.screens.SearchScreen
import com.example.top10live.ui.screens.SettingsScreen
import com.example.top10live.ui.screens.TvInterfaceScreen
import com.example.top10live.ui.screens.WebLinkScreen
import com.example.ui.theme.Top10LiveTheme
import com.example.ui.theme.brandGold
import com.example.ui.theme.navySurface
import com.example.ui.theme.textMuted

/** The start: the app's single activity, in the language chosen in Settings. */
class MainActivity : ComponentActivity() {
    /**
     * Scoped to this activity by the viewModels delegate, so one instance outlives configuration
     * changes and MainApp reads the same flows after rotation.
     */
    private val viewModel: MainViewModel by viewModels()

    /**
     * Runs before onCreate, so the locale must be applied here for every later resource lookup,
     * including stringResource in the nav bar, to see it. AppSettings is initialised from the
     * incoming context before its locale is read.
     */
    override fun attachBaseContext(newBase: Context) {
        // The language setting recreates the activity, which comes back through here.
        AppSettings.init(newBase)
        // The incoming configuration is copied first so that setLocale changes only the copy, not
        // the configuration object owned by newBase.
        val config = Configuration(newBase.resources.configuration).apply { setLocale(AppSettings.getLocale()) }
        // The context built from the copied configuration is what the activity attaches to, so its
        // resources resolve strings in the chosen locale.
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme wraps all of MainApp, so every route, including the three full-screen ones, is
        // drawn inside it.
        setContent { Top10LiveTheme { MainApp(viewModel) } }
    }
}

@Composable
fun MainApp(viewModel: MainViewModel) {
    // Each collectAsState subscribes for as long as MainApp is composed, and a new emission
    // recomposes MainApp and re-runs the route selection below.
    val currentRoute by viewModel.currentRoute.collectAsState()
    val activeChannel by viewModel.activeChannel.collectAsState()
    val channels by viewModel.channels.collectAsState()
    val filteredChannels by viewModel.filteredChannels.collectAsState()
    val categories by viewModel.categories.collectAsState()
    val selectedCategory by viewModel.selectedCategory.collectAsState()
    val announcement by viewModel.announcement.collectAsState()
    val tickerEnabled by viewModel.tickerEnabled.collectAsState()
    val onlineUsers by viewModel.onlineUsers.collectAsState()
    val banners by viewModel.banners.collectAsState()
    val adConfig by viewModel.adConfig.collectAsState()
    val links by viewModel.links.collectAsState()
    val activeLink by viewModel.activeLink.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val loadError by viewModel.loadError.collectAsState()
    val isSearchOpen by viewModel.isSearchOpen.collectAsState()
    val searchQuery by viewModel.searchQuery.collectAsState()
    val isTvDevice by viewModel.isTvDevice.collectAsState()
    // These three come from the view model's playerManager, not from the view model itself, and
    // are handed unchanged to the home and fullscreen player screens.
    val playerState by viewModel.playerManager.playerState.collectAsState()
    val isPlaying by viewModel.playerManager.isPlaying.collectAsState()
    val errorMessage by viewModel.playerManager.errorMessage.collectAsState()

    // Handle device rotation with auto-fullscreen
    val context = LocalContext.current
    // Null when the composition context is not an Activity; the value is passed as is to every
    // selectChannel call below.
    val activity = context as? Activity
    val configuration = LocalConfiguration.current
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Marks that the fullscreen player was entered by rotation, so only that case is undone on
    // return to portrait; fullscreen opened through onOpenFullscreen is left alone. Held with
    // remember, so it goes back to false whenever MainApp leaves composition or the activity is
    // recreated.
    var autoFullscreenFromRotation by remember { mutableStateOf(false) }

    // Effect to handle orientation changes
    LaunchedEffect(isLandscape, currentRoute, isTvDevice) {
        // Don't auto-switch for TV devices
        if (isTvDevice) return@LaunchedEffect
        
        // Example: portrait on HOME, rotate, so the flag becomes true and the route becomes
        // FULLSCREEN_PLAYER; the route change restarts the effect, but neither branch matches. If
        // the user presses back while still landscape, the route is HOME but the flag is still
        // true, so the player does not reopen until a portrait pass clears the flag.
        if (isLandscape && !autoFullscreenFromRotation && currentRoute == ScreenRoute.HOME) {
            // Device rotated to landscape, switch to fullscreen
            autoFullscreenFromRotation = true
            // navigateTo changes currentRoute, a key of this effect, so the effect runs once more
            // with the new route; the flag, already set, keeps it from acting again.
            viewModel.navigateTo(ScreenRoute.FULLSCREEN_PLAYER)
        } else if (!isLandscape && autoFullscreenFromRotation) {
            // Device rotated back to portrait
            autoFullscreenFromRotation = false
            // Only a screen the rotation opened is closed; if the user moved on to another route
            // while landscape, going portrait clears the flag without navigating.
            if (currentRoute == ScreenRoute.FULLSCREEN_PLAYER) {
                viewModel.navigateTo(ScreenRoute.HOME)
            }
        }
    }

    // Only the first three branches skip the Scaffold; everything else, unknown routes included,
    // gets the bottom bar.
    when (currentRoute) {
        // Both this screen and the TV screen get every channel that is active and has a non-blank
        // stream URL, not the search- or category-filtered list HomeScreen shows; back always
        // returns to HOME.
        ScreenRoute.FULLSCREEN_PLAYER -> FullscreenPlayerScreen(
            playerManager = viewModel.playerManager,
            playerState = playerState,
            isPlaying = isPlaying,
            errorMessage = errorMessage,
            activeChannel = activeChannel,
            channels = channels.filter { it.isActive && it.streamUrl.isNotBlank() },
            onBack = { viewModel.navigateTo(ScreenRoute.HOME) },
            onNextChannel = { viewModel.nextChannel() },
            onPreviousChannel = { viewModel.previousChannel() },
            onToggleFavorite = { viewModel.toggleFavorite(it) },
            onChannelSelected = { viewModel.selectChannel(it, activity) }
        )

        // Receives the same active, playable channel list as the fullscreen player; leaving it
        // goes to HOME.
        ScreenRoute.TV_INTERFACE -> TvInterfaceScreen(
            playerManager = viewModel.playerManager,
            channels = channels.filter { it.isActive && it.streamUrl.isNotBlank() },
            activeChannel = activeChannel,
            onlineUsersCount = onlineUsers,
            onChannelSelected = { viewModel.selectChannel(it, activity) },
            onNextChannel = { viewModel.nextChannel() },
            onPreviousChannel = { viewModel.previousChannel() },
            onBackToMobile = { viewModel.navigateTo(ScreenRoute.HOME) }
        )

        // Back returns to LINKS rather than HOME, the tab whose onLinkSelected calls openLink.
        ScreenRoute.WEB_LINK -> WebLinkScreen(
            activeLink = activeLink,
            onBack = { viewModel.navigateTo(ScreenRoute.LINKS) }
        )

        else -> {
            // innerPadding from the Scaffold keeps the routed content clear of the 56 dp bottom
            // bar.
            Scaffold(
                modifier = Modifier.fillMaxSize(),
                bottomBar = {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        color = navySurface,
                        tonalElevation = 8.dp
                    ) {
                        // The four items each take weight 1f, so they split the width into equal
                        // quarters.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(56.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // An item is highlighted only when currentRoute equals its route
                            // exactly, so on RECENTLY, SEARCH or FAVORITES no tab shows as
                            // selected. The last string is the test tag used to find the tab in UI
                            // tests.
                            CompactNavItem(currentRoute == ScreenRoute.HOME, Icons.Default.Home, R.string.nav_home, "home_tab") {
                                viewModel.navigateTo(ScreenRoute.HOME)
                            }
                            CompactNavItem(currentRoute == ScreenRoute.CATEGORIES, Icons.Default.Menu, R.string.nav_categories, "categories_tab") {
                                viewModel.navigateTo(ScreenRoute.CATEGORIES)
                            }
                            CompactNavItem(currentRoute == ScreenRoute.LINKS, Icons.Default.Link, R.string.nav_links, "links_tab") {
                                viewModel.navigateTo(ScreenRoute.LINKS)
                            }
                            CompactNavItem(currentRoute == ScreenRoute.SETTINGS, Icons.Default.Settings, R.string.nav_settings, "settings_tab") {
                                viewModel.navigateTo(ScreenRoute.SETTINGS)
                            }
                        }
                    }
                }
            ) { innerPadding ->
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Any route not listed here falls to HomeScreen, including HOME and FAVORITES.
                    // The home banner prefers a "home_top" or "promo_section"
                    // placement, then any banner that is not "player_overlay" or "channel_change",
                    // then the first banner. With banners [channel_change, player_overlay], banner
                    // and playerBanner are both the channel_change banner. banner is null only for an
                    // empty list.
                    when (currentRoute) {
                        // Gets the unfiltered channel list; choosing a channel calls selectChannel
                        // before navigating to HOME. Its search button navigates to SEARCH rather
                        // than toggling the open flag.
                        ScreenRoute.RECENTLY -> RecentlyScreen(
                            channels = channels,
                            activeChannel = activeChannel,
                            onlineUsersCount = onlineUsers,
                            isSearchOpen = isSearchOpen,
                            searchQuery = searchQuery,
                            currentRoute = currentRoute,
                            onToggleSearch = { viewModel.navigateTo(ScreenRoute.SEARCH) },
                            onSearchQueryChange = { viewModel.setSearchQuery(it) },
                            onNavigateFavorites = { viewModel.navigateTo(ScreenRoute.FAVORITES) },
                            onNavigateHome = { viewModel.navigateTo(ScreenRoute.HOME) },
                            onChannelSelected = { viewModel.selectChannel(it, activity); viewModel.navigateTo(ScreenRoute.HOME) },
                            onBack = { viewModel.navigateTo(ScreenRoute.HOME) }
                        )
                        // Shows filteredChannels, the same list HomeScreen uses. Unlike most
                        // screens, its search button toggles isSearchOpen instead of navigating,
                        // since it is already the search route.
                        ScreenRoute.SEARCH -> SearchScreen(
                            channels = filteredChannels,
                            selectedCategory = selectedCategory,
                            searchQuery = searchQuery,
                            onlineUsers = onlineUsers,
                            isSearchOpen = isSearchOpen,
                            currentRoute = currentRoute,
                            onSearchQueryChange = { viewModel.setSearchQuery(it) },
                            onCategorySelect = { viewModel.selectCategory(it) },
                            onChannelSelect = {
                                viewModel.selectChannel(it, activity)
                                viewModel.navigateTo(ScreenRoute.HOME)
                            },
                            onFavoriteToggle = { viewModel.toggleFavorite(it) },
                            onSearchClick = { viewModel.toggleSearchOpen() },
                            onFavoritesClick = { viewModel.navigateTo(ScreenRoute.FAVORITES) },
                            onHomeClick = { viewModel.navigateTo(ScreenRoute.HOME) },
                            onBackClick = { viewModel.navigateTo(ScreenRoute.HOME) }
                        )
                        // Picking a category only calls selectCategory and stays on this route;
                        // the search button toggles the open flag in place, as on SEARCH.
                        ScreenRoute.CATEGORIES -> CategoriesScreen(
                            categories = categories,
                            onlineUsersCount = onlineUsers,
                            isSearchOpen = isSearchOpen,
                            searchQuery = searchQuery,
                            currentRoute = currentRoute,
                            banners = banners,
                            adConfig = adConfig,
                            onCategorySelected = { viewModel.selectCategory(it) },
                            onToggleSearch = { viewModel.toggleSearchOpen() },
                            onSearchQueryChange = { viewModel.setSearchQuery(it) },
                            onNavigateFavorites = { viewModel.navigateTo(ScreenRoute.FAVORITES) },
                            onNavigateHome = { viewModel.navigateTo(ScreenRoute.HOME) },
                            onBack = { viewModel.navigateTo(ScreenRoute.HOME) }
                        )
                        // The only tab besides HOME that gets isLoading; selecting a link is
                        // handed to openLink.
                        ScreenRoute.LINKS -> LinksScreen(
                            links = links,
                            onlineUsersCount = onlineUsers,
                            isSearchOpen = isSearchOpen,
                            searchQuery = searchQuery,
                            currentRoute = currentRoute,
                            isLoading = isLoading,
                            onToggleSearch = { viewModel.navigateTo(ScreenRoute.SEARCH) },
                            onSearchQueryChange = { viewModel.setSearchQuery(it) },
                            onNavigateFavorites = { viewModel.navigateTo(ScreenRoute.FAVORITES) },
                            onNavigateHome = { viewModel.navigateTo(ScreenRoute.HOME) },
                            onLinkSelected = { viewModel.openLink(it) },
                            onBack = { viewModel.navigateTo(ScreenRoute.HOME) }
                        )
                        // A player setting change calls applyQuality on the shared playerManager,
                        // so the new quality reaches the player without going through the view
                        // model's routing.
                        ScreenRoute.SETTINGS -> SettingsScreen(
                            onlineUsersCount = onlineUsers,
                            isSearchOpen = isSearchOpen,
                            searchQuery = searchQuery,
                            currentRoute = currentRoute,
                            onToggleSearch = { viewModel.navigateTo(ScreenRoute.SEARCH) },
                            onSearchQueryChange = { viewModel.setSearchQuery(it) },
                            onNavigateFavorites = { viewModel.navigateTo(ScreenRoute.FAVORITES) },
                            onNavigateHome = { viewModel.navigateTo(ScreenRoute.HOME) },
                            onBack = { viewModel.navigateTo(ScreenRoute.HOME) },
                            onPlayerSettingsChanged = { viewModel.playerManager.applyQuality() }
                        )
                        else -> HomeScreen(
                            playerManager = viewModel.playerManager,
                            playerState = playerState,
                            isPlaying = isPlaying,
                            errorMessage = errorMessage,
                            activeChannel = activeChannel,
                            channels = filteredChannels,
                            categories = categories,
                            selectedCategory = selectedCategory,
                            announcement = announcement,
                            tickerEnabled = tickerEnabled,
                            banner = banners.firstOrNull { it.placement.equals("home_top", ignoreCase = true) || it.placement.equals("promo_section", ignoreCase = true) }
                                ?: banners.firstOrNull { !it.placement.equals("player_overlay", ignoreCase = true) && !it.placement.equals("channel_change", ignoreCase = true) }
                                ?: banners.firstOrNull(),
                            playerBanner = banners.firstOrNull { it.placement.equals("player_overlay", ignoreCase = true) || it.placement.equals("channel_change", ignoreCase = true) },
                            adConfig = adConfig,
                            onlineUsersCount = onlineUsers,
                            isSearchOpen = isSearchOpen,
                            searchQuery = searchQuery,
                            currentRoute = currentRoute,
                            isLoading = isLoading,
                            loadError = loadError,
                            onRetry = { viewModel.refresh(true) },
                            onCategorySelected = { viewModel.selectCategory(it) },
                            onChannelSelected = { viewModel.selectChannel(it, activity); viewModel.navigateTo(ScreenRoute.HOME) },
                            onToggleFavorite = { viewModel.toggleFavorite(it) },
                            onToggleSearch = { viewModel.navigateTo(ScreenRoute.SEARCH) },
                            onSearchQueryChange = { viewModel.setSearchQuery(it) },
                            onNavigateFavorites = { viewModel.navigateTo(ScreenRoute.FAVORITES) },
                            onNavigateHome = { viewModel.navigateTo(ScreenRoute.HOME) },
                            onOpenFullscreen = { viewModel.navigateTo(ScreenRoute.FULLSCREEN_PLAYER) },
                            onBack = { viewModel.navigateTo(ScreenRoute.HOME) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Declared on RowScope so weight is available; it can only be called from inside a Row such as the
 * bottom bar.
 */
@Composable
internal fun RowScope.CompactNavItem(
    selected: Boolean,
    icon: ImageVector,
    labelResId: Int,
    testTag: String,
    onClick: () -> Unit
) {
    // Icon and label share one colour: brandGold when selected, textMuted otherwise.
    val contentColor = if (selected) brandGold else textMuted
    // Resolved through the activity's localized resources, so the label follows the language
    // chosen in Settings; the same text serves as the icon's content description.
    val label = stringResource(labelResId)
    // weight plus fillMaxHeight make the whole quarter of the 56 dp bar the tap target, not just
    // the icon or label.
    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxHeight()
            .clickable(onClick = onClick)
            .testTag(testTag),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The 22 by 3 dp indicator is always laid out and only made transparent when unselected,
        // so selecting a tab never shifts its icon or label vertically.
        Box(
            modifier = Modifier
                .width(22.dp)
                .height(3.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(if (selected) brandGold else Color.Transparent)
        )
        // Stacked heights are 3 + 3 + 22 + 2 dp before the text, leaving the rest of the 56 dp bar
        // for the 11 sp label.
        Spacer(modifier = Modifier.height(3.dp))
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(22.dp),
            tint = contentColor
        )
        Spacer(modifier = Modifier.height(2.dp))
        // maxLines = 1 keeps a long translated label from wrapping and pushing the icon up in the
        // narrow quarter-width column.
        Text(
            text = label,
            color = contentColor,
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1
        )
    }
}
