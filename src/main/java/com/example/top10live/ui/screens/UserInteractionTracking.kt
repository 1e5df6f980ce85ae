/*
 * Loops forever, reading pointer events and passing each move or press to onUserInteraction along
 * with the three shared state holders. It never returns on its own and only ends when the
 * enclosing pointer-input coroutine is cancelled.
 */
package com.example.top10live.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.trackUserInteraction(
    suppressInteractionUntil: MutableLongState,
    lastInteractionAt: MutableLongState,
    showControls: MutableState<Boolean>
) {
    // A single pointer scope that keeps listening; moves and presses count as interaction.
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent()
            when (event.type) {
                // Releases, scrolls and all other event types are ignored.
                PointerEventType.Move, PointerEventType.Press ->
                    onUserInteraction(suppressInteractionUntil, lastInteractionAt, showControls)
                else -> Unit
            }
        }
    }
}
