/*
 * Turns remote and keyboard key events into channel changes, play/pause toggling and opening the
 * overlay, returning true only when it consumes the event. Every event except Back is first
 * reported as interaction, and only key-down events are acted on.
 */
package com.example.top10live.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.example.top10live.player.Top10PlayerManager

/**
 * Implements the function type (KeyEvent) -> Boolean, so an instance can be passed straight to any
 * parameter expecting a key callback.
 */
internal class TvInterfaceKeyHandler(
    private val onNextChannel: () -> Unit,
    private val onPreviousChannel: () -> Unit,
    private val playerManager: Top10PlayerManager,
    private val suppressInteractionUntil: MutableLongState,
    private val lastInteractionAt: MutableLongState,
    private val overlayVisible: MutableState<Boolean>,
    private val showExitDialog: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Runs for every event but Back, including key-up and unhandled keys, so any other key
        // counts as interaction before filtering. Back is left to the screen's back handler.
        if (event.key != Key.Back) onUserInteraction(suppressInteractionUntil, lastInteractionAt, overlayVisible, showExitDialog)
        // Key-up and other event types stop here unconsumed, so each press acts once, on its down
        // event.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            // Channel up goes to the next channel and channel down to the previous one; PageUp and
            // PageDown are mapped the same way.
            Key.ChannelUp, Key.PageUp -> {
                onNextChannel()
                true
            }
            Key.ChannelDown, Key.PageDown -> {
                onPreviousChannel()
                true
            }
            // All three media keys toggle playback, even MediaPlay and MediaPause, so these keys
            // do not set a fixed state.
            Key.MediaPlayPause, Key.MediaPlay, Key.MediaPause -> {
                playerManager.togglePlayPause()
                true
            }
            Key.DirectionLeft, Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                // Only consumed when it opens the overlay
                if (!isOverlayVisible(overlayVisible) && !isExitDialogShown(showExitDialog)) {
                    setOverlayVisible(overlayVisible, true)
                    true
                } else {
                    // Returning false leaves the key unconsumed, so other handlers can still
                    // receive it while the overlay or exit dialog is showing.
                    false
                }
            }
            else -> false
        }
    }
}
