/*
 * Lays out the header bar as a column: a top row with the home logo, an online badge and two icon
 * buttons, and below it an optional search field. It holds no state of its own; every value shown
 * comes in as a parameter and every tap or keystroke goes out through a callback, so the caller
 * decides whether search is open, what the query is and which route is current.
 */
package com.example.top10live.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.top10live.data.model.ScreenRoute
import com.example.ui.theme.brandGold
import com.example.ui.theme.dividerColor
import com.example.ui.theme.navySurface
import com.example.ui.theme.pureWhite
import com.example.ui.theme.textMuted

/**
 * The bar above every tab screen: the logo (back to Home), the online count, the search control
 * and the favourites shortcut. The search field shows while search is open, and always on SEARCH.
 */
@Composable
fun TopHeader(
    onlineUsersCount: Int,
    isSearchOpen: Boolean,
    searchQuery: String,
    currentRoute: ScreenRoute,
    onToggleSearch: () -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onNavigateFavorites: () -> Unit,
    onNavigateHome: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(navySurface)
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .testTag("top_header")
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The icon and app name form one clickable row, so a tap on either navigates home.
            Row(
                modifier = Modifier.clickable(onClick = onNavigateHome).testTag("header_logo"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // No content description because the app name beside it already says what this
                // logo is.
                Icon(Top10Icons.liveTv, contentDescription = null, modifier = Modifier.size(24.dp), tint = brandGold)
                Spacer(Modifier.width(6.dp))
                Text(stringResource(R.string.app_name), color = pureWhite, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
            }
            // The weighted spacer takes all leftover width, pushing the badge and both buttons to
            // the right end of the row.
            Spacer(Modifier.weight(1f))
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Color(0x2600E676))
                    .padding(horizontal = 8.dp, vertical = 3.dp)
                    .testTag("online_badge"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(Modifier.size(6.dp).clip(CircleShape).background(Color(0xFF22C55E)))
                Spacer(Modifier.width(4.dp))
                // The count is formatted into the online_count string resource and shown as given,
                // with no check for zero or negative values.
                Text(stringResource(R.string.online_count, onlineUsersCount), color = Color(0xFF4ADE80), fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            // The search button only reports the tap; whether the field opens or closes is the
            // caller's decision through isSearchOpen.
            IconButton(onClick = onToggleSearch, modifier = Modifier.testTag("btn_search")) {
                Icon(Icons.Filled.Search, contentDescription = stringResource(R.string.search_hint), tint = pureWhite)
            }
            IconButton(onClick = onNavigateFavorites, modifier = Modifier.testTag("btn_favorites")) {
                // The star is filled only while the favourites route is current, giving the button
                // a selected look there; elsewhere it shows the outline.
                Icon(
                    imageVector = if (currentRoute == ScreenRoute.FAVORITES) Icons.Filled.Star else Top10Icons.starBorder,
                    contentDescription = stringResource(R.string.nav_favorites),
                    tint = brandGold
                )
            }
        }
        // On the SEARCH route the field stays visible even when isSearchOpen is false, so tapping
        // the search button there cannot hide it.
        if (isSearchOpen || currentRoute == ScreenRoute.SEARCH) {
            // The field is controlled: it always displays searchQuery, and a keystroke only
            // appears once the caller passes the updated query back in.
            OutlinedTextField(
                value = searchQuery,
                onValueChange = onSearchQueryChange,
                modifier = Modifier.fillMaxWidth().testTag("search_input"),
                placeholder = { Text(stringResource(R.string.search_placeholder), color = textMuted) },
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = pureWhite,
                    unfocusedTextColor = pureWhite,
                    focusedBorderColor = brandGold,
                    unfocusedBorderColor = dividerColor
                )
            )
        }
    }
}
