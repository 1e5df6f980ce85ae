/*
 * Draws a full-screen list of external links under a shared header and a title. The body is one of
 * three things: a spinner, an empty-state message, or a lazy list of clickable cards. LinksScreen
 * holds no data of its own; the caller supplies the links and flags, and back, search, navigation
 * and link taps go back out through callbacks. One FocusRequester is created, attached only to the
 * first row, and asked for focus shortly after the first link changes, so that card starts focused
 * for key or remote navigation. LinkRow watches its own focus to change its colour and add a
 * border.
 */
package com.example.top10live.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.R
import com.example.top10live.data.model.ExternalLink
import com.example.top10live.data.model.ScreenRoute
import com.example.top10live.ui.components.Top10Icons
import com.example.top10live.ui.components.TopHeader
import com.example.ui.theme.brandGold
import com.example.ui.theme.cardBackground
import com.example.ui.theme.navyBackground
import com.example.ui.theme.navyDark
import com.example.ui.theme.navySurface
import com.example.ui.theme.navySurfaceVariant
import com.example.ui.theme.pureWhite
import com.example.ui.theme.textMuted
import kotlinx.coroutines.delay

@Composable
fun LinksScreen(
    links: List<ExternalLink>,
    onlineUsersCount: Int,
    isSearchOpen: Boolean,
    searchQuery: String,
    currentRoute: ScreenRoute,
    isLoading: Boolean,
    onToggleSearch: () -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onNavigateFavorites: () -> Unit,
    onNavigateHome: () -> Unit,
    onLinkSelected: (ExternalLink) -> Unit,
    onBack: () -> Unit
) {
    // While this screen is composed, the system back press is caught here and handed to onBack
    // instead of the default handling.
    BackHandler {
        onBack()
    }

    val firstFocus = remember { FocusRequester() }
    // The effect is keyed on the first link's id, so it runs again only when the first item
    // appears or changes. Reordering later items, or keeping the same first item, does not rerun
    // it. An empty list gives a null key.
    LaunchedEffect(links.firstOrNull()?.id) {
        if (links.isNotEmpty()) {
            // The 250 ms delay gives the LazyColumn time to compose row 0, which is where
            // firstFocus gets attached. runCatching keeps requestFocus from throwing out of the
            // effect if the requester is not attached yet.
            runCatching {
                delay(250)
                firstFocus.requestFocus()
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(navyBackground)
            .testTag("links_screen")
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
        Spacer(Modifier.height(12.dp))
        Text(
            text = stringResource(R.string.links_title),
            modifier = Modifier.padding(horizontal = 16.dp),
            color = pureWhite,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(14.dp))

        // The spinner shows only when there are no links and loading is under way. With isLoading
        // true and 3 links already present, the list is shown instead.
        if (links.isEmpty() && isLoading) {
            Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color(0xFFE11D48))
            }
        } else if (links.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Top10Icons.globe, null, modifier = Modifier.size(46.dp), tint = textMuted)
                    Spacer(Modifier.height(10.dp))
                    Text(stringResource(R.string.no_links), color = textMuted, fontSize = 14.sp)
                }
            }
        } else {
            // The bottom content padding leaves 90dp of empty space after the last row, so that
            // row can scroll clear of the bottom edge.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                contentPadding = PaddingValues(bottom = 90.dp)
            ) {
                // Keying rows by id keeps each row's remembered interaction source with its link
                // when the list changes. Two links with the same id would make LazyColumn throw.
                // Only index 0 gets the focus requester.
                itemsIndexed(links, key = { _, it -> it.id }) { index, link ->
                    LinkRow(
                        link = link,
                        modifier = if (index == 0) Modifier.focusRequester(firstFocus) else Modifier,
                        onClick = { onLinkSelected(link) }
                    )
                }
            }
        }
    }
}

/**
 * One tappable card for a link: a logo tile, then a title and subtitle, then a trailing globe
 * icon. Focus turns the card to the variant surface colour and adds a 3dp gold border.
 */
@Composable
private fun LinkRow(link: ExternalLink, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The same interaction source is passed to the Card, so collectIsFocusedAsState sees the
    // card's own focus events and recomposes the row when focus moves.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    Card(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .testTag("link_item_${link.id}"),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = if (isFocused) navySurfaceVariant else navySurface),
        border = if (isFocused) BorderStroke(width = 3.dp, color = brandGold) else null,
        interactionSource = interactionSource
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(54.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(cardBackground),
                contentAlignment = Alignment.Center
            ) {
                // A blank logoUrl falls back to a dark globe icon. Otherwise Coil loads the image
                // and fits it into 46dp inside the 54dp tile.
                if (link.logoUrl.isNotBlank()) {
                    AsyncImage(
                        model = link.logoUrl,
                        contentDescription = link.title,
                        modifier = Modifier.size(46.dp).clip(RoundedCornerShape(6.dp)),
                        contentScale = ContentScale.Fit
                    )
                } else {
                    Icon(Top10Icons.globe, null, modifier = Modifier.size(30.dp), tint = navyDark)
                }
            }
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                // A blank title falls back to the url. The subtitle below does the same, so a link
                // with both blank shows its url on both lines.
                Text(
                    text = link.title.ifBlank { link.url },
                    color = pureWhite,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = link.subtitle.ifBlank { link.url },
                    color = textMuted,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The trailing icon has the fixed content description "Open" for accessibility
            // services, even though the card itself handles the click.
            Icon(Top10Icons.globe, contentDescription = "Open", modifier = Modifier.size(22.dp), tint = Color(0xFF38BDF8))
        }
    }
}
