/*
 * Wraps the channel sidebar so it can be drawn as the content of an animated visibility block. Its
 * callbacks write the selection, overlay visibility, an interaction deadline and the search flag
 * into state holders passed in by the caller.
 */
package com.example.top10live.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.example.top10live.data.model.Channel
import com.example.top10live.ui.components.ChannelListSidebar

/**
 * Takes mutable state holders rather than plain values, so the writes made from the sidebar
 * callbacks are seen by whoever created those holders.
 */
internal class ChannelSidebarVisibilityContent(
    private val channels: List<Channel>,
    private val activeChannel: Channel?,
    private val onChannelSelected: (Channel) -> Unit,
    private val listFocus: FocusRequester,
    private val overlayVisible: MutableState<Boolean>,
    private val suppressInteractionUntil: MutableLongState,
    private val searchActive: MutableState<Boolean>
) {
    /**
     * Declared as an extension on AnimatedVisibilityScope, so it can only be called inside that
     * scope; the receiver itself is not used in the body.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // On selection, the caller's callback runs first, then the overlay is hidden, then a
        // deadline 700 ms past the current wall-clock time is stored; selecting at 1,000,000 ms
        // stores 1,000,700.
        ChannelListSidebar(
            channels = channels,
            activeChannel = activeChannel,
            onChannelSelected = { channel ->
                onChannelSelected(channel)
                setOverlayVisible(overlayVisible, false)
                // Ignore user interaction for a short moment after selecting
                setSuppressInteractionUntil(
                    suppressInteractionUntil,
                    System.currentTimeMillis() + 700
                )
            },
            listFocus = listFocus,
            onSearchActiveChanged = { active -> setSearchActive(searchActive, active) }
        )
    }
}
