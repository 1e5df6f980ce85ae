/*
 * Builds the search results page from an already filtered channel list: the shared header with the
 * search field, a results count, category chips derived from those results, and a grid of the
 * channels. Selections, favourites and navigation all go back to the caller through the callbacks.
 */
package com.example.top10live.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.top10live.data.model.Category
import com.example.top10live.data.model.Channel
import com.example.top10live.data.model.ScreenRoute
import com.example.top10live.ui.components.CategoryTabs
import com.example.top10live.ui.components.ChannelGrid
import com.example.top10live.ui.components.TopHeader
import com.example.ui.theme.navyBackground
import com.example.ui.theme.pureWhite

/**
 * Search results: the channels already filtered by query and category. The tabs offer "All" and
 * the categories found among the results, so they narrow what the query matched.
 */
@Composable
fun SearchScreen(
    channels: List<Channel>,
    selectedCategory: String,
    searchQuery: String,
    onlineUsers: Int,
    isSearchOpen: Boolean,
    currentRoute: ScreenRoute,
    onSearchQueryChange: (String) -> Unit,
    onCategorySelect: (String) -> Unit,
    onChannelSelect: (Channel) -> Unit,
    onFavoriteToggle: (String) -> Unit,
    onSearchClick: () -> Unit,
    onFavoritesClick: () -> Unit,
    onHomeClick: () -> Unit,
    onBackClick: () -> Unit
) {
    // While this screen is composed, system back calls onBackClick instead of the default back
    // behaviour.
    BackHandler(onBack = onBackClick)
    // Chips are rebuilt from the current results on every recomposition: blank categories are
    // dropped, first appearance sets the order, and the id is the lower-cased name. For results in
    // categories News, Sports, News and an empty one, the chips are All, then News with id news,
    // then Sports with id sports.
    val categories = listOf(Category(id = "all", name = "All")) +
        channels.map { it.category }.filter { it.isNotBlank() }.distinct()
            .map { Category(id = it.lowercase(), name = it) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(navyBackground)
            .testTag("search_screen")
    ) {
        TopHeader(
            onlineUsersCount = onlineUsers,
            isSearchOpen = isSearchOpen,
            searchQuery = searchQuery,
            currentRoute = currentRoute,
            onToggleSearch = onSearchClick,
            onSearchQueryChange = onSearchQueryChange,
            onNavigateFavorites = onFavoritesClick,
            onNavigateHome = onHomeClick
        )
        // The count is the size of the list passed in, so it reflects whatever filtering the
        // caller applied.
        Text(
            text = stringResource(R.string.search_results, channels.size),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = pureWhite,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        CategoryTabs(
            categories = categories,
            selectedCategory = selectedCategory,
            onCategorySelected = onCategorySelect
        )
        // No card is marked active here, and the weight lets the grid fill the height left below
        // the tabs.
        ChannelGrid(
            channels = channels,
            activeChannel = null,
            onChannelSelected = onChannelSelect,
            onToggleFavorite = onFavoriteToggle,
            modifier = Modifier.weight(1f)
        )
    }
}
