/*
 * Draws the bottom navigation bar as one row of five items, one per ScreenRoute, in the order
 * home, categories, favorites, links, settings. Each item's selected flag comes from comparing
 * currentRoute.value with its own route, so reading that State here makes the bar recompose
 * whenever the route changes. Clicking an item calls model.navigateTo with that item's route.
 */
package com.example

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.example.top10live.data.model.ScreenRoute
import com.example.top10live.ui.MainViewModel
import com.example.top10live.ui.components.Top10Icons

// ═══════════════════════════════════════════════════════════════════════════════
// BOTTOM NAVIGATION
// ═══════════════════════════════════════════════════════════════════════════════

@Composable
internal fun BottomNavBar(model: MainViewModel, currentRoute: State<ScreenRoute>) {
    // navigationBarsPadding comes before height, so the 56dp applies inside the inset and the
    // bar's total height is 56dp plus the system navigation bar inset.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .height(56.dp)
            .testTag("bottom_nav_bar"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
            // remember(model) keeps the same click lambda across recompositions until the model
            // instance changes, so CompactNavItem is not handed a new onClick each time.
            CompactNavItem(
                selected = currentRoute.value == ScreenRoute.HOME,
                icon = Icons.Filled.Home,
                labelResId = R.string.nav_home,
                testTag = "nav_item_home",
                onClick = remember(model) { { model.navigateTo(ScreenRoute.HOME) } }
            )
            // Each item compares against a different route, so when the routes are distinct at
            // most one item is selected at a time.
            CompactNavItem(
                selected = currentRoute.value == ScreenRoute.CATEGORIES,
                icon = Top10Icons.categoryGrid,
                labelResId = R.string.nav_categories,
                testTag = "nav_item_categories",
                onClick = remember(model) { { model.navigateTo(ScreenRoute.CATEGORIES) } }
            )
            // The icon uses the same comparison as selected, so the filled star and the selected
            // state switch together.
            CompactNavItem(
                selected = currentRoute.value == ScreenRoute.FAVORITES,
                // Filled star only while favorites is the active route
                icon = if (currentRoute.value == ScreenRoute.FAVORITES) Icons.Filled.Star else Top10Icons.starBorder,
                labelResId = R.string.nav_favorites,
                testTag = "nav_item_favorites",
                onClick = remember(model) { { model.navigateTo(ScreenRoute.FAVORITES) } }
            )
            CompactNavItem(
                selected = currentRoute.value == ScreenRoute.LINKS,
                icon = Top10Icons.globe,
                labelResId = R.string.nav_links,
                testTag = "nav_item_links",
                onClick = remember(model) { { model.navigateTo(ScreenRoute.LINKS) } }
            )
            // Arrangement.Start packs items from the left in declaration order, so settings sits
            // at the right end.
            CompactNavItem(
                selected = currentRoute.value == ScreenRoute.SETTINGS,
                icon = Icons.Filled.Settings,
                labelResId = R.string.nav_settings,
                testTag = "nav_item_settings",
                onClick = remember(model) { { model.navigateTo(ScreenRoute.SETTINGS) } }
            )
    }
}
