package com.example.top10live.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.top10live.player.Top10PlayerManager
import com.example.ui.theme.onBrand

/** Circular play/pause button inside the controls overlay. Toggling play/pause bumps
 *  [controlsTick] so the auto-hide timer resets. Open class (subclassable; [invoke] is `open`).
 *
 *  The icon is tinted with the onBrand contrast token. */
internal open class PlayPauseContent(
    private val playerManager: Top10PlayerManager,
    private val controlsTick: MutableIntState,
    private val isPlaying: Boolean,
) {
    /** Renders the circular play/pause button. Invoked by the caller as `playPauseContent(scope)`. */
    @Composable
    open operator fun invoke(scope: AnimatedVisibilityScope) {
        // The click closure is remembered per playerManager.
        val onTogglePlayPause = remember(playerManager) {
            {
                // The button flips whatever state the player is in. It never sets an explicit
                // target, so a double tap lands back where it started.
                playerManager.togglePlayPause()
                // Incrementing gives each tap a new value, so the auto-hide timer restarts even on
                // repeated taps. Past Int.MAX_VALUE it wraps to negative and still differs.
                controlsTick.value = controlsTick.value + 1
            }
        }
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.6f))
                .clickable(onClick = onTogglePlayPause)
                .testTag("btn_play_pause_player"),
            contentAlignment = Alignment.Center,
        ) {
            // The icon and its description show the action a tap will take: pause while playing,
            // play while stopped.
            Icon(
                imageVector = if (isPlaying) Top10Icons.pause else Icons.Filled.PlayArrow,
                contentDescription = if (isPlaying) "Pause" else "Play",
                modifier = Modifier.size(32.dp),
                tint = onBrand,
            )
        }
    }

}
