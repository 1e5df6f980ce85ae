package com.example.top10live.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.top10live.player.Top10PlayerManager

/**
 * Volume row inside the controls overlay: mute/unmute toggle, volume slider, and the
 * fullscreen opener. Each mute toggle or finished volume change bumps [controlsTick] so the
 * auto-hide timer resets.
 * Open class (subclassable; [invoke] is `open`).
 */
internal open class VolumeRowContent(
    private val playerManager: Top10PlayerManager,
    private val onOpenFullscreen: () -> Unit,
    private val isMuted: State<Boolean>,
    private val volume: State<Float>,
    private val controlsTick: MutableIntState,
) {
    /** Renders the control row. Invoked by the caller as `volumeRowContent(scope)`. */
    @Composable
    open operator fun invoke(scope: AnimatedVisibilityScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                // 70% black scrim for legibility over bright content.
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xB3000000))))
                .padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Muted takes precedence over the level. A muted player shows volumeOff even at full
            // volume, and the description then offers "Unmute".
            PlayerIconButton(
                icon = when {
                    isMuted.value -> Top10Icons.volumeOff
                    // The split is at 0.5: 0.49 shows volumeDown, while 0.5 and above show
                    // volumeUp.
                    volume.value < 0.5f -> Top10Icons.volumeDown
                    else -> Top10Icons.volumeUp
                },
                contentDescription = if (isMuted.value) "Unmute" else "Mute",
                tag = "btn_mute_player",
                onClick = remember(playerManager) {
                    {
                        // Mute is toggled before the tick bump, matching the play/pause button, so
                        // the overlay stays up after each toggle.
                        playerManager.toggleMute()
                        controlsTick.value = controlsTick.value + 1
                    }
                },
            )
            Spacer(Modifier.width(8.dp))
            // setVolume and the tick bump run on every drag step, so the overlay stays up while
            // dragging.
            VolumeSlider(
                volume = volume.value,
                onVolumeChange = remember(playerManager) { { v: Float -> playerManager.setVolume(v) } },
                onInteract = remember { { controlsTick.value = controlsTick.value + 1 } },
                modifier = Modifier.width(112.dp),
            )
            // Spacer pushes the fullscreen opener to the end.
            Spacer(Modifier.weight(1f))
            // This button is smaller than the default size (38dp with a 24dp icon), and the
            // weighted spacer before it keeps it at the row's end.
            PlayerIconButton(
                icon = Top10Icons.fullscreen,
                contentDescription = "Fullscreen",
                tag = "btn_expand_fullscreen",
                size = 38.dp,
                iconSize = 24.dp,
                onClick = remember(onOpenFullscreen) { { onOpenFullscreen() } },
            )
        }
    }
}
