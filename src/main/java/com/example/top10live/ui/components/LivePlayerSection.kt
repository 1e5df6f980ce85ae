package com.example.top10live.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputScope

// Tracks one press-and-drag gesture on the volume track, reporting the volume for the pointer's x position.
private suspend fun AwaitPointerEventScope.handleVolumeGesture(
    scope: PointerInputScope,
    thumbRadius: Float,
    onInteract: () -> Unit,
    onVolumeChange: (Float) -> Unit
) {
    // Starts even if another handler already consumed the press.
    val down = awaitFirstDown(requireUnconsumed = false)
    onInteract()
    // Maps an x position to a 0..1 volume, leaving room for the thumb at both ends of the track.
    fun valueAt(x: Float) = ((x - thumbRadius) /
            (scope.size.width - 2f * thumbRadius).coerceAtLeast(1f)).coerceIn(0f, 1f)
    // Width 200, thumbRadius 10: x = 110 gives 100 / 180 ≈ 0.56.
    onVolumeChange(valueAt(down.position.x))
    down.consume()

    var current = down
    while (current.pressed) {
        val event = awaitPointerEvent()
        // Missing this pointer's change ends the gesture with no final volume update.
        val change = event.changes.firstOrNull { it.id == current.id } ?: return
        current = change
        // Release reports nothing, so the last pressed volume stands.
        if (change.pressed) {
            onVolumeChange(valueAt(change.position.x))
            change.consume()
        }
    }
}
