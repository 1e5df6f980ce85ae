/*
 * Watches raw pointer events and reports pointer moves and presses as user interaction. It passes
 * the same kinds of state holders to the shared interaction routine as the key handler.
 */
package com.example.top10live.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TvInterfacePointerTracker(
    private val suppressInteractionUntil: MutableLongState,
    private val lastInteractionAt: MutableLongState,
    private val overlayVisible: MutableState<Boolean>,
    private val showExitDialog: MutableState<Boolean>
) {
    /**
     * Never returns on its own; the endless loop runs until the coroutine running this pointer
     * input is cancelled.
     */
    suspend fun PointerInputScope.track() {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                // Every other event type is ignored, and no event is consumed, so other pointer
                // handlers still see them all.
                if (
                    event.type == PointerEventType.Move ||
                    event.type == PointerEventType.Press
                ) {
                    onUserInteraction(
                        suppressInteractionUntil,
                        lastInteractionAt,
                        overlayVisible,
                        showExitDialog
                    )
                }
            }
        }
    }
}
