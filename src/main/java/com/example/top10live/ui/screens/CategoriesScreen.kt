/*
 * Shows the channel categories as a three-column grid of coloured tiles under the shared top
 * header, with one banner ad below the grid. The caller hoists all state: search flag, query,
 * route, online count and banners come in as parameters, and every user action goes back out
 * through a callback. Incoming categories are first turned into grid items, each with a normalised
 * id, a display label and a colour. Tapping a tile reports its id and then asks for Home. System
 * back is routed to onBack.
 */
package com.example.top10live.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.R
import com.example.top10live.data.model.AdConfig
import com.example.top10live.data.model.BannerAd
import com.example.top10live.data.model.Category
import com.example.top10live.data.model.ScreenRoute
import com.example.top10live.ui.components.DynamicBannerAd
import com.example.top10live.ui.components.Top10Icons
import com.example.top10live.ui.components.TopHeader
import com.example.ui.theme.navyBackground
import com.example.ui.theme.pureWhite
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import com.example.ui.theme.onBrand

/**
 * Banners and ad config default to empty values, so callers without ad data can leave them out.
 */
@Composable
fun CategoriesScreen(
    categories: List<Category>,
    onlineUsersCount: Int,
    isSearchOpen: Boolean,
    searchQuery: String,
    currentRoute: ScreenRoute,
    banners: List<BannerAd> = emptyList(),
    adConfig: AdConfig = AdConfig(),
    onCategorySelected: (String) -> Unit,
    onToggleSearch: () -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onNavigateFavorites: () -> Unit,
    onNavigateHome: () -> Unit,
    onBack: () -> Unit
) {
    // While this screen is composed, system back calls onBack instead of the default back
    // handling.
    BackHandler { onBack() }
    // Keys are the raw category names from the data, not the localized labels. Any name missing
    // here, including a differently cased one such as "ALL", falls back to the same blue used for
    // Sports.
    val categoryColorMap = mapOf(
        "All" to Color(0xFFE50914),
        "Bangla TV" to Color(0xFF10B981),
        "Sports" to Color(0xFF2563EB),
        "News" to Color(0xFFEF4444),
        "Entertainment" to Color(0xFF8B5CF6),
        "Movies" to Color(0xFFF97316),
        "Music" to Color(0xFFEC4899),
        "Islamic" to Color(0xFF059669),
        "Kids" to Color(0xFFEAB308),
        "International" to Color(0xFF0EA5E9),
        "Cricket" to Color(0xFF22C55E),
        "Football" to Color(0xFFA855F7)
    )

    // Use localized "All" string for display
    val allLabel = stringResource(R.string.category_all)
    // A category counts as the "all" entry if its id or its name equals "all", ignoring case. That
    // entry always gets id "all" and the localized label. For other entries a blank id falls back
    // to the lowercased name, so id "" with name "Sports" becomes "sports". Every tile uses the
    // same live TV icon.
    val displayCategories = categories.map { cat ->
        val isAll = cat.id.equals("all", ignoreCase = true) || cat.name.equals("All", ignoreCase = true)
        CategoryGridItem(
            id = if (isAll) "all" else (cat.id.ifBlank { cat.name.lowercase() }),
            name = if (isAll) allLabel else cat.name,
            count = cat.count,
            bgColor = categoryColorMap[cat.name] ?: Color(0xFF2563EB),
            icon = Top10Icons.liveTv
        )
    }

    // The test tag lets UI tests find this screen by "categories_screen".
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(navyBackground)
            .testTag("categories_screen")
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
            text = stringResource(R.string.channel_categories),
            modifier = Modifier.padding(horizontal = 16.dp),
            color = pureWhite,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )

        Spacer(modifier = Modifier.height(14.dp))

        // weight(1f) gives the grid all height left after the header and title. This keeps the
        // banner and bottom spacer on screen below the grid, however many rows it has.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 10.dp),
            contentPadding = PaddingValues(bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Tiles keep the order of the incoming categories list.
            items(displayCategories) { item ->
                CategoryItem(
                    item = item,
                    onCategorySelected = onCategorySelected,
                    onNavigateHome = onNavigateHome
                )
            }
        }

        // Prefers the first active banner placed at "category_top", with both checks ignoring
        // case. Otherwise it takes the first active banner of any placement. With no active banner
        // the value is null and is passed on as is.
        val categoryTopBanner = banners.firstOrNull { it.placement.equals("category_top", true) && it.status.equals("active", true) }
            ?: banners.firstOrNull { it.status.equals("active", true) }

        DynamicBannerAd(
            banner = categoryTopBanner,
            config = adConfig,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
        )

        Spacer(modifier = Modifier.height(70.dp))
    }
}

/** One grid cell: picking it selects the category and returns to Home, where the grid is filtered. */
@Composable
private fun CategoryItem(
    item: CategoryGridItem,
    onCategorySelected: (String) -> Unit,
    onNavigateHome: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(item.bgColor)
            .clickable {
                // The selection callback runs before the navigation callback, so the chosen id is
                // reported before Home is requested.
                onCategorySelected(item.id)
                onNavigateHome()
            }
            .padding(vertical = 14.dp, horizontal = 6.dp)
            .testTag("category_item_${item.id}"),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The icon has no content description; the tile's name text right below it gives the
        // label.
        Icon(item.icon, contentDescription = null, modifier = Modifier.size(26.dp), tint = onBrand)
        Spacer(modifier = Modifier.height(6.dp))
        // Long category names are cut to a single line.
        Text(text = item.name, color = onBrand, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Text(text = item.count.toString(), color = onBrand, fontSize = 11.sp)
    }
}
