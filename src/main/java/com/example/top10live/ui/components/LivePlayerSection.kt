/*
 * Renders a live-video card: a 16:9 box that hosts a Media3 PlayerView through AndroidView, with
 * Compose overlays for buffering, errors and playback controls drawn on top. Player, mute state,
 * volume, retry and volume changes all come from Top10PlayerManager, while playerState, isPlaying
 * and errorMessage are passed in by the caller. Controls visibility rests on two pieces of local
 * state: showControls, and a counter that every interaction bumps to restart a 3.5 second
 * auto-hide timer. The volume slider is drawn on a Canvas, and pointer input maps touch x
 * positions to a 0..1 value that is sent back to the manager.
 */
package com.example.top10live.ui.components

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.example.R
import com.example.top10live.data.model.Channel
import com.example.top10live.data.model.PlayerState
import com.example.top10live.player.Top10PlayerManager
import com.example.ui.theme.brandGold
import com.example.ui.theme.brandRed
import com.example.ui.theme.navyDark
import com.example.ui.theme.onBrand
import kotlinx.coroutines.delay

/**
 * playerState picks which overlay shows: BUFFERING and ERROR each add a full-size layer, and IDLE
 * keeps the centre play button visible. heightBoost is added to the computed 16:9 height.
 */
@Composable
fun LivePlayerSection(
    playerManager: Top10PlayerManager,
    playerState: PlayerState,
    isPlaying: Boolean,
    errorMessage: String?,
    activeChannel: Channel?,
    onOpenFullscreen: () -> Unit,
    heightBoost: Dp = 0.dp,
    modifier: Modifier = Modifier
) {
    // Starts true, so the controls show on first display and then hide once the timer below runs
    // out.
    var showControls by remember { mutableStateOf(true) }
    // Its value is never displayed; incrementing it only changes a LaunchedEffect key, which
    // restarts the hide timer.
    var controlsTick by remember { mutableIntStateOf(0) }

    // collectAsState recomposes this section whenever the manager's flows emit, so the mute icon
    // and slider track the manager's state.
    val isMuted by playerManager.isMuted.collectAsState()
    val volume by playerManager.volume.collectAsState()
    
    // Auto-hide controls after 3.5 seconds of inactivity
    LaunchedEffect(showControls, controlsTick) {
        // Because the effect is keyed on both values, a tick change cancels a running delay and
        // starts a fresh 3.5 s wait. When showControls is false the effect ends at once.
        if (showControls) {
            delay(3500)
            showControls = false
        }
    }
    
    // maxWidth drives the height. For a 360dp-wide parent the base height is 202.5dp; with
    // heightBoost = 40dp the animated target is 242.5dp.
    BoxWithConstraints(
        modifier = modifier.fillMaxWidth()
    ) {
        // 16:9 Aspect Ratio logic based on parent's width
        val baseHeight: Dp = maxWidth * 9f / 16f
        
        // Smooth height transition when heightBoost changes
        val playerHeight by animateDpAsState(
            targetValue = baseHeight + heightBoost,
            label = "playerHeight"
        )

        // A tap anywhere in the card toggles the controls. The tick bump matters only when showing
        // them, since the effect does nothing while they are hidden.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(playerHeight)
                .background(navyDark)
                .clickable {
                    showControls = !showControls
                    controlsTick++
                }
                .testTag("live_player_container"),
            contentAlignment = Alignment.TopStart
        ) {
            // Native ExoPlayer View wrapped in AndroidView
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        // The player is attached when the view is created; the update block
                        // handles a different instance later.
                        player = playerManager.player
                        useController = false // Disable Exo's default controls to draw our Compose custom controls
                        // FIT scales the video to fit inside the container, so frames are never
                        // cropped as the height animates.
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                        layoutParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { playerView ->
                    val player = playerManager.player
                    if (playerView.player != player) {
                        // update runs on recomposition, so the view is reassigned only when the
                        // manager returns a different player instance.
                        playerView.player = player
                    }
                },
                onRelease = { playerView ->
                    playerView.player = null
                }
            )

            // Player overlay layer (buffering, error)
            if (playerState == PlayerState.BUFFERING) {
                // A translucent dim layer keeps the current video frame visible behind the
                // spinner.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0x66000000)),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(42.dp),
                            color = brandGold,
                            strokeWidth = 3.dp
                        )
                        Spacer(modifier = Modifier.height(10.dp))
                        Text(
                            text = stringResource(R.string.buffering),
                            color = onBrand,
                            fontSize = 12.sp
                        )
                    }
                }
            }

            // A nearly opaque layer covers the video. It is drawn after the buffering layer, so it
            // sits on top if both states could ever show.
            if (playerState == PlayerState.ERROR) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0xEE0B132B))
                        .padding(16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.Warning,
                            contentDescription = "Error",
                            modifier = Modifier.size(36.dp),
                            tint = brandGold
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // A null errorMessage falls back to the generic playback-error string.
                        // Long messages are cut to two lines.
                        Text(
                            text = errorMessage ?: stringResource(R.string.error_stream_playback),
                            color = onBrand,
                            fontSize = 12.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        // Retry is left to the manager. It does not bump controlsTick, so the
                        // auto-hide timer keeps running.
                        Button(
                            onClick = { playerManager.retry() },
                            modifier = Modifier.testTag("btn_retry_playback"),
                            colors = ButtonDefaults.buttonColors(containerColor = brandRed),
                            shape = RoundedCornerShape(8.dp)
                        ) {
                            Text(stringResource(R.string.retry))
                        }
                    }
                }
            }

            // Center-positioned Custom Control Overlay
            AnimatedVisibility(
                visible = showControls || playerState == PlayerState.IDLE,
                modifier = Modifier.align(Alignment.Center),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // Shown either while controls are visible or whenever the state is IDLE, so an
                // idle player always offers a play button. If player is null the call is skipped,
                // but the tick still restarts the timer.
                PlayerIconButton(
                    icon = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                    contentDescription = if (isPlaying) "Pause" else "Play",
                    tag = "btn_play_pause",
                    onClick = {
                        if (isPlaying) playerManager.player?.pause() else playerManager.player?.play()
                        controlsTick++
                    }
                )
            }

            // Bottom-positioned Controls (Volume slider & Fullscreen toggle)
            AnimatedVisibility(
                visible = showControls,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // The bottom bar follows showControls alone, so unlike the centre button it also
                // hides while idle.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Mute toggling is delegated to the manager; the icon updates through the
                    // collected isMuted flow.
                    PlayerIconButton(
                        icon = if (isMuted) Icons.Default.VolumeOff else Icons.Default.VolumeUp,
                        contentDescription = if (isMuted) "Unmute" else "Mute",
                        tag = "btn_mute",
                        onClick = {
                            playerManager.toggleMute()
                            controlsTick++
                        }
                    )
                    // weight(1f) gives the slider all width left between the two buttons. Each
                    // touch and drag step bumps the tick, so the controls do not fade out
                    // mid-drag.
                    VolumeSlider(
                        volume = volume,
                        onVolumeChange = { playerManager.setVolume(it) },
                        onInteract = { controlsTick++ },
                        modifier = Modifier.weight(1f)
                    )
                    // Unlike the other controls, this button does not bump controlsTick.
                    PlayerIconButton(
                        icon = Icons.Default.Fullscreen,
                        contentDescription = "Fullscreen",
                        tag = "btn_fullscreen",
                        onClick = onOpenFullscreen
                    )
                }
            }
        }
    }
}

/**
 * A circular 32dp translucent button with an 18dp icon. The tag lets UI tests find each instance.
 */
@Composable
fun PlayerIconButton(
    icon: ImageVector,
    contentDescription: String?,
    tag: String,
    size: Dp = 32.dp,
    iconSize: Dp = 18.dp,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(Color(0x66000000))
            .clickable(onClick = onClick)
            .testTag(tag),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(iconSize),
            tint = onBrand
        )
    }
}

/**
 * Holds no state of its own: the thumb is drawn from the volume argument, so it moves only after
 * the caller passes back an updated value from onVolumeChange.
 */
@Composable
fun VolumeSlider(
    volume: Float,
    onVolumeChange: (Float) -> Unit,
    onInteract: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Custom volume slider:
    // - tap & drag tracking using the pointerInput gesture system
    // - golden fill track, translucent inactive track and a 14dp thumb
    Box(
        modifier = modifier
            .height(32.dp)
            .testTag("volume_slider")
            .pointerInput(Unit) {
                // Must equal the 7dp thumb radius used when drawing, so that a touch maps to the
                // same spot where the thumb is painted.
                val horizontalPaddingPx = 7.dp.toPx()

                // Maps a touch x position to a volume fraction in 0..1
                fun valueAt(x: Float): Float {
                    // The 1px floor prevents a zero or negative divisor when the box is narrower
                    // than the thumb diameter.
                    val trackWidth = (size.width - 2f * horizontalPaddingPx).coerceAtLeast(1f)
                    // At 2x density the padding is 14px; with a width of 214px the track is 186px,
                    // so x = 107 gives 93 / 186 = 0.5. Touches inside the left padding clamp to 0.
                    return ((x - horizontalPaddingPx) / trackWidth).coerceIn(0f, 1f)
                }

                // Handles one gesture per loop. The value is reported on first down, so a plain
                // tap also sets the volume.
                awaitEachGesture {
                    val down = awaitFirstDown()
                    onInteract()
                    onVolumeChange(valueAt(down.position.x))
                    // Follows this pointer until it lifts. Consuming each move stops parents from
                    // also treating it as a scroll.
                    drag(down.id) { change ->
                        onInteract()
                        onVolumeChange(valueAt(change.position.x))
                        change.consume()
                    }
                }
            }
    ) {
        // The Canvas reads volume, so it redraws whenever the caller passes a new value.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val horizontalPaddingPx = 7.dp.toPx() // thumb radius, 14dp thumb diameter
            val trackHeightPx = 4.dp.toPx()
            
            // Both tracks and the thumb are centred vertically.
            val cy = size.height / 2f
            val activeTrackWidth = (size.width - (horizontalPaddingPx * 2)).coerceAtLeast(1f)
            // Out-of-range volume is clamped, so the fill never leaves the track.
            val fillWidth = volume.coerceIn(0f, 1f) * activeTrackWidth
            
            // 1. Draw Inactive Frosted Glass Track
            drawRoundRect(
                color = Color(0x66FFFFFF),
                topLeft = Offset(horizontalPaddingPx, cy - trackHeightPx / 2f),
                size = Size(activeTrackWidth, trackHeightPx),
                cornerRadius = CornerRadius(trackHeightPx / 2f)
            )
            
            // 2. Draw Active Golden Fill Track
            if (fillWidth > 0f) {
                // Drawn only for a positive width, so zero volume leaves just the inactive track.
                drawRoundRect(
                    color = brandGold,
                    topLeft = Offset(horizontalPaddingPx, cy - trackHeightPx / 2f),
                    size = Size(fillWidth, trackHeightPx),
                    cornerRadius = CornerRadius(trackHeightPx / 2f)
                )
            }
            
            // 3. Draw Golden Thumb
            drawCircle(
                color = brandGold,
                radius = horizontalPaddingPx,
                center = Offset(horizontalPaddingPx + fillWidth, cy)
            )

        }
    }
}

// Tracks one press-and-drag gesture on the volume track, reporting the volume for the pointer's x position.
private suspend fun AwaitPointerEventScope.handleVolumeGesture(
    scope: PointerInputScope,
    thumbRadius: Float,
    onInteract: () -> Unit,
    onVolumeChange: (Float) -> Unit
) {
    // requireUnconsumed = false accepts the press even if another handler has already consumed it.
    val down = awaitFirstDown(requireUnconsumed = false)
    onInteract()
    // Maps an x position to a 0..1 volume, leaving room for the thumb at both ends of the track.
    fun valueAt(x: Float) = ((x - thumbRadius) /
            (scope.size.width - 2f * thumbRadius).coerceAtLeast(1f)).coerceIn(0f, 1f)
    // The first value is reported on press, before any movement.
    onVolumeChange(valueAt(down.position.x))
    down.consume()

    // Tracks the pressed pointer by id until it lifts.
    var current = down
    while (current.pressed) {
        val event = awaitPointerEvent()
        // Returns at once if the event no longer contains this pointer.
        val change = event.changes.firstOrNull { it.id == current.id } ?: return
        current = change
        // Lift events end the loop without reporting their position, so the last value is the one
        // from the final move.
        if (change.pressed) {
            onVolumeChange(valueAt(change.position.x))
            change.consume()
        }
    }
}
