/*
 * Draws a searchable channel sidebar that is driven by directional keys as well as touch, with a
 * search field above a lazy list of channel rows. ChannelListSidebar holds the query and the
 * search-focus state, derives the filtered list from the trimmed query, and tells the caller
 * whether search is active. SidebarChannelRow draws one channel and shows the active and focused
 * states. Focus moves between the field and the list through two FocusRequesters, linked both by
 * focusProperties up/down and by an explicit Down-key handler on the field.
 */
package com.example.top10live.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.R
import com.example.top10live.data.model.Channel
import com.example.ui.theme.brandGold
import com.example.ui.theme.brandRed
import com.example.ui.theme.onBrand
import com.example.ui.theme.textMuted

/**
 * Selection is only reported through onChannelSelected, so the caller decides what becomes active.
 * A caller may pass listFocus to move focus into the list from outside; otherwise a locally
 * remembered requester is used. The compact flag only picks smaller sizes and paddings throughout.
 */
@Composable
fun ChannelListSidebar(
    channels: List<Channel>,
    activeChannel: Channel?,
    onChannelSelected: (Channel) -> Unit,
    modifier: Modifier = Modifier,
    width: Dp = 320.dp,
    compact: Boolean = false,
    listFocus: FocusRequester? = null,
    onSearchActiveChanged: (Boolean) -> Unit = {}
) {
    // The field shows and edits the raw text, spaces included, while filtering and the
    // search-active signal use the trimmed form below.
    var query by remember { mutableStateOf("") }
    var isSearchFocused by remember { mutableStateOf(false) }
    val searchFocusRequester = remember { FocusRequester() }
    val localListFocusRequester = remember { FocusRequester() }
    val listFocusRequester = listFocus ?: localListFocusRequester
    val keyboardController = LocalSoftwareKeyboardController.current
    val normalizedQuery = query.trim()
    // The filter is recomputed only when the channel list or the trimmed query changes, and a
    // blank query returns the original list. Example: " 1 " trims to "1", which matches channel
    // numbers 1, 10 and 12 by prefix but not 21, plus any channel whose name or category contains
    // "1" ignoring case.
    val filteredChannels = remember(channels, normalizedQuery) {
        if (normalizedQuery.isEmpty()) channels
        else channels.filter { channel ->
            channel.name.contains(normalizedQuery, ignoreCase = true) ||
                channel.category.contains(normalizedQuery, ignoreCase = true) ||
                channel.channelNumber.toString().startsWith(normalizedQuery)
        }
    }
    // This list state is shared between the LazyColumn and the scroll-to-top effect below.
    val listState = rememberLazyListState()

    // Search counts as active while the field has focus or the trimmed query is non-empty. The
    // effect relaunches when either key changes, so the callback may receive the same value
    // several times in a row, for example while typing "a" then "ab".
    LaunchedEffect(isSearchFocused, normalizedQuery) {
        onSearchActiveChanged(isSearchFocused || normalizedQuery.isNotEmpty())
    }

    // When the sidebar leaves composition, this resets the caller's flag so it does not stay true.
    DisposableEffect(Unit) {
        onDispose { onSearchActiveChanged(false) }
    }

    // When the query changes, jump back to the top of the list.
    LaunchedEffect(normalizedQuery) {
        // The effect is keyed on the trimmed query, so typing trailing spaces does not reset the
        // scroll position. The index check skips a scroll when the list is already at the top.
        if (listState.firstVisibleItemIndex > 0) listState.scrollToItem(0)
    }

    // Only the right-hand corners are rounded, leaving the left edge square against the screen
    // edge.
    Column(modifier = modifier
        .width(width)
        .fillMaxHeight()
        .clip(RoundedCornerShape(topStart = 0.dp, topEnd = 16.dp, bottomEnd = 16.dp, bottomStart = 0.dp))
        .background(Color(0xF20A1024))
        .padding(vertical = if (compact) 6.dp else 12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        BasicTextField(
            value = query,
            onValueChange = { query = it },
            singleLine = true,
            textStyle = TextStyle(
                color = onBrand,
                fontSize = if (compact) 12.sp else 14.sp,
                fontWeight = FontWeight.Medium
            ),
            cursorBrush = SolidColor(brandGold),
            keyboardActions = KeyboardActions(onSearch = { keyboardController?.hide() }),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            modifier = Modifier
                .padding(horizontal = if (compact) 8.dp else 12.dp)
                .fillMaxWidth()
                .height(if (compact) 34.dp else 44.dp)
                .focusRequester(searchFocusRequester)
                .focusProperties { down = listFocusRequester }
                .onFocusChanged { isSearchFocused = it.isFocused }
                .onPreviewKeyEvent { event ->
                    when {
                        // Center/Enter is always consumed; on key up it focuses the field and shows the keyboard.
                        event.key == Key.DirectionCenter || event.key == Key.Enter -> {
                            // Both key down and key up are consumed, but the action runs only on
                            // key up. This way a single press focuses the field and shows the
                            // keyboard once, and neither event reaches other handlers.
                            if (event.type == KeyEventType.KeyUp) {
                                searchFocusRequester.requestFocus()
                                keyboardController?.show()
                            }
                            true
                        }
                        // Down is handled on key down only: it moves focus into the list and
                        // consumes the event. The matching key up falls through to the else branch
                        // unconsumed.
                        event.key == Key.DirectionDown && event.type == KeyEventType.KeyDown -> {
                            listFocusRequester.requestFocus(); true
                        }
                        else -> false
                    }
                }
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0x1FFFFFFF))
                .border(
                    width = if (isSearchFocused) 2.dp else 1.dp,
                    color = if (isSearchFocused) brandGold else Color(0x33FFFFFF),
                    shape = RoundedCornerShape(10.dp)
                )
                .testTag("channel_search_field"),
            decorationBox = { inner ->
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = if (compact) 8.dp else 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon is decorative, so it has no content description, and its tint
                    // follows the field's focus.
                    Icon(
                        imageVector = Icons.Filled.Search,
                        contentDescription = null,
                        modifier = Modifier.size(if (compact) 15.dp else 18.dp),
                        tint = if (isSearchFocused) brandGold else textMuted
                    )
                    Spacer(Modifier.width(if (compact) 6.dp else 8.dp))
                    Box(modifier = Modifier.weight(1f)) {
                        // The hint depends on the raw query, so a query of only spaces hides the
                        // hint even though filtering treats it as empty.
                        if (query.isEmpty()) {
                            Text(
                                text = stringResource(R.string.search_hint),
                                color = textMuted,
                                fontSize = if (compact) 11.5.sp else 13.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        // This draws the editable text; it sits in the same Box as the hint so the
                        // hint overlays the input area.
                        inner()
                    }
                }
            }
        )

        // The header count uses the filtered size, so it reflects the current search results
        // rather than the total.
        Text(
            text = stringResource(R.string.channel_list_header, filteredChannels.size),
            modifier = Modifier.padding(start = if (compact) 14.dp else 18.dp, top = if (compact) 6.dp else 10.dp, bottom = if (compact) 2.dp else 6.dp, end = 0.dp),
            color = brandGold, fontSize = if (compact) 11.sp else 13.sp, fontWeight = FontWeight.Bold
        )

        // focusGroup makes the list behave as one focus target for the requester, and Up from the
        // list returns to the search field.
        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxSize()
                .focusRequester(listFocusRequester)
                .focusProperties { up = searchFocusRequester }
                .focusGroup()
                .testTag("channel_list_sidebar"),
            contentPadding = PaddingValues(horizontal = if (compact) 8.dp else 12.dp, vertical = if (compact) 2.dp else 6.dp),
            verticalArrangement = Arrangement.spacedBy(if (compact) 3.dp else 8.dp)
        ) {
            // When nothing matches, a message item is shown, and the items call below adds no
            // rows.
            if (filteredChannels.isEmpty()) {
                item {
                    Text(
                        text = stringResource(R.string.search_empty),
                        modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
                        color = textMuted, fontSize = if (compact) 12.sp else 14.sp, textAlign = TextAlign.Center
                    )
                }
            }
            // Keying by id keeps each row's remembered interaction state tied to its channel when
            // filtering removes or shifts rows. Ids must be unique, since LazyColumn rejects
            // duplicate keys. A row is active when its id equals the active channel's id.
            items(filteredChannels, key = { it.id }) { channel ->
                SidebarChannelRow(channel, channel.id == activeChannel?.id, compact, { onChannelSelected(channel) })
            }
        }
    }
}

/**
 * Draws one channel row. Taps and focus come from the clickable modifier, and onClick is the
 * caller's selection callback.
 */
@Composable
fun SidebarChannelRow(channel: Channel, isActive: Boolean, compact: Boolean = false, onClick: () -> Unit) {
    // The same interaction source is passed to clickable, so its focus events drive isFocused.
    // With the indication set to null, the border and background below are the only visible
    // feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    val generalCategory = stringResource(R.string.category_general)

    val rowShape = RoundedCornerShape(if (compact) 8.dp else 10.dp)
    Row(modifier = Modifier
        .fillMaxWidth()
        .height(if (compact) 46.dp else 64.dp)
        .clip(rowShape)
        .background(when {
            // Active takes priority over focused for the background. A focused active row still
            // gets the gold border, because the border checks isFocused alone.
            isActive -> brandRed.copy(alpha = 0.92f)
            isFocused -> Color(0xFF1E293B)
            else -> Color(0x14FFFFFF)
        })
        .border(
            width = if (isFocused) 3.dp else 0.dp,
            color = if (isFocused) brandGold else Color.Transparent,
            shape = rowShape
        )
        .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
        .padding(horizontal = if (compact) 8.dp else 10.dp)
        .testTag("sidebar_channel_${channel.id}"), verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(if (compact) 32.dp else 44.dp).clip(RoundedCornerShape(if (compact) 6.dp else 8.dp))
            .background(Color.White), contentAlignment = Alignment.Center) {
            // A non-blank logo URL loads an image on the white tile; otherwise the tile shows the
            // channel number, for example "#7".
            if (channel.logoUrl.isNotBlank()) {
                AsyncImage(model = channel.logoUrl, contentDescription = channel.name, modifier = Modifier.size(if (compact) 28.dp else 38.dp).clip(RoundedCornerShape(if (compact) 4.dp else 6.dp)), contentScale = ContentScale.Fit)
            } else {
                Text(text = "#${channel.channelNumber}", color = Color(0xFF0F172A), fontSize = if (compact) 10.sp else 13.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.width(if (compact) 8.dp else 12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(text = channel.name, color = onBrand, fontSize = if (compact) 12.sp else 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank category falls back to the localized general label read above. On an active
            // row the category uses the brand text color, so it stays readable on the red
            // background.
            Text(
                text = channel.category.ifBlank { generalCategory },
                color = if (isActive) onBrand else textMuted,
                fontSize = if (compact) 10.sp else 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
