/*
 * Shows a media player full screen with a top bar for channel info, a bottom bar for playback
 * controls and a channel sidebar, plus buffering and error overlays chosen from the player state.
 * One flag, showControls, drives all three bars. Key and pointer input set it to true and record
 * the time. A polling loop clears it once the input has been idle past the timeout. Picking a
 * channel from the sidebar hides the bars and blocks input from bringing them back for a short
 * window. The video surface is a Media3 PlayerView bound to the manager's player.
 */
package com.example.top10live.ui.screens

import android.content.res.Configuration
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView
import com.example.R
import com.example.top10live.data.model.Channel
import com.example.top10live.data.model.PlayerState
import com.example.top10live.player.Top10PlayerManager
import com.example.top10live.ui.components.ChannelListSidebar
import com.example.top10live.ui.components.Top10Icons
import com.example.ui.theme.brandGold
import com.example.ui.theme.brandRed
import com.example.ui.theme.onBrand
import kotlinx.coroutines.delay

/**
 * The idle time in milliseconds after which the bars hide. Because the loop below polls every 400
 * ms, the bars actually go between 5000 and about 5400 ms after the last counted interaction.
 */
private const val FULLSCREEN_OVERLAY_TIMEOUT_MS = 5_000L

/**
 * The caller owns the playback state, passing in playerState, isPlaying, errorMessage and
 * activeChannel, and handles navigation through the callbacks. The screen itself only calls retry
 * and togglePlayPause on the manager. A null activeChannel hides both the channel info and the
 * favorite button.
 */
@Composable
fun FullscreenPlayerScreen(
    playerManager: Top10PlayerManager,
    playerState: PlayerState,
    isPlaying: Boolean,
    errorMessage: String?,
    activeChannel: Channel?,
    channels: List<Channel> = emptyList(),
    onBack: () -> Unit,
    onNextChannel: () -> Unit,
    onPreviousChannel: () -> Unit,
    onToggleFavorite: (String) -> Unit,
    onChannelSelected: (Channel) -> Unit = {}
) {
    // The system back gesture ends up in onBack, the same callback used by the back and close
    // buttons.
    BackHandler(onBack = { onBack() })

    val config = LocalConfiguration.current
    // Orientation sets the sidebar's width, its compact mode and its vertical padding.
    val isLandscapeScreen = config.orientation == Configuration.ORIENTATION_LANDSCAPE

    // This one state is read by all three AnimatedVisibility blocks, so the bars always appear and
    // hide together. It starts as true, so the bars show on entry.
    var showControls by remember { mutableStateOf(true) }
    // Set at first composition, so the first auto-hide happens about five seconds after the screen
    // opens if nothing is touched.
    var lastInteractionAt by remember { mutableLongStateOf(System.currentTimeMillis()) }

    // User interactions are ignored until this timestamp (set after picking a channel).
    var suppressInteractionUntil by remember { mutableLongStateOf(0L) }

    val focusRequester = remember { FocusRequester() }
    // Focus is requested once so that this Box receives key events for onPreviewKeyEvent. Any
    // throwable from requestFocus is caught and ignored, and the screen then stays unfocused.
    LaunchedEffect(Unit) { try { focusRequester.requestFocus() } catch (_: Throwable) { } }
    // Set only by the sidebar callback. While it is true, the loop below never hides the bars.
    var searchActive by remember { mutableStateOf(false) }

    // Auto-hide overlays after inactivity
    LaunchedEffect(Unit) {
        // The loop runs until the composable leaves composition, which cancels the LaunchedEffect.
        // Since its key is Unit it never restarts, and it reads the current state values on each
        // pass through the delegates. For example, with the last interaction at t = 10000, the
        // checks at 15000 and earlier fail, and the first check after 15000 hides the bars.
        while (true) {
            delay(400)
            if (showControls && !searchActive &&
                System.currentTimeMillis() - lastInteractionAt >
                FULLSCREEN_OVERLAY_TIMEOUT_MS
            ) {
                // Only this loop and a channel pick set the flag to false.
                showControls = false
            }
        }
    }

    // Only the key handler calls this. During the suppression window it returns before touching
    // lastInteractionAt, so a blocked key press neither shows the bars nor restarts the idle
    // countdown.
    fun onUserInteraction() {
        // For example, with a pick at t = 1000, a key at 1500 is ignored and a key at 1701 shows
        // the bars.
        if (System.currentTimeMillis() < suppressInteractionUntil) return
        lastInteractionAt = System.currentTimeMillis()
        if (!showControls) showControls = true
    }

    // The focusRequester is placed before focusable so that it attaches to this focus target. The
    // preview key handler returns false, so key events always carry on to the focused children and
    // are never consumed here, even during suppression.
    val modifier = Modifier
        .fillMaxSize()
        .background(Color.Black)
        .focusRequester(focusRequester)
        .focusable()
        .onPreviewKeyEvent { onUserInteraction(); false }
        .pointerInput(Unit) {
            // Swallow taps while interactions are suppressed; otherwise a press shows the controls.
            // The initial pass sees each event before the children, so a swallowed tap never
            // reaches them.
            awaitPointerEventScope {
                // The pointerInput key is Unit, so this block is never restarted. It sees updates
                // to suppressInteractionUntil and showControls because it reads them through the
                // state delegates on every event.
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    if (System.currentTimeMillis() < suppressInteractionUntil) {
                        // Every change is consumed during the window, not just presses, so moves
                        // and releases are blocked as well.
                        event.changes.forEach { it.consume() }
                    } else if (event.type == PointerEventType.Press) {
                        // Outside the window only a Press counts. The event is left unconsumed, so
                        // the same tap still reaches whichever button lies under it.
                        if (!showControls) showControls = true
                        lastInteractionAt = System.currentTimeMillis()
                    }
                }
            }
        }
        .testTag("fullscreen_player_screen")
    // Children are drawn in order: video, buffering overlay, error overlay, top bar, bottom bar,
    // sidebar. The later ones are on top.
    Box(modifier = modifier) {
        // Video player view
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    // The factory runs once per view. If playerManager.player later returns a
                    // different instance, update rebinds it on recomposition, and onRelease clears
                    // it so the discarded view does not keep the player.
                    player = playerManager.player
                    // The player's built-in controller is turned off, and the Compose bars below
                    // take its place.
                    useController = false
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                }
            },
            modifier = Modifier.fillMaxSize(),
            onRelease = { playerView -> playerView.player = null },
            update = { playerView ->
                val exo = playerManager.player
                if (playerView.player != exo) playerView.player = exo
            }
        )

        // Buffering overlay
        if (playerState == PlayerState.BUFFERING) {
            // This check tests for one exact state and the error overlay tests for another, so at
            // most one of the two overlays is shown at a time.
            Box(
                modifier = Modifier.fillMaxSize().background(Color(0x66000000)),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(54.dp),
                        color = brandGold,
                        strokeWidth = 4.dp
                    )
                    Spacer(modifier = Modifier.height(14.dp))
                    Text(stringResource(R.string.buffering), color = onBrand, fontSize = 14.sp)
                }
            }
        }

        // Error overlay
        if (playerState == PlayerState.ERROR) {
            // The near-opaque backdrop hides the video. The message falls back to fixed text when
            // errorMessage is null.
            Box(
                modifier = Modifier.fillMaxSize().background(Color(0xDD000000)).padding(24.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        imageVector = Icons.Default.Warning,
                        contentDescription = "Error",
                        modifier = Modifier.size(48.dp),
                        tint = brandGold
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        errorMessage ?: "Playback error",
                        color = onBrand,
                        fontSize = 14.sp
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    // Retry is handled by the manager. Whether the overlay goes away depends only
                    // on the playerState the caller passes in next.
                    Button(
                        onClick = { playerManager.retry() },
                        colors = ButtonDefaults.buttonColors(containerColor = brandRed)
                    ) {
                        Text("Retry")
                    }
                }
            }
        }

        // Top bar: back button, channel info and favorite
        AnimatedVisibility(
            visible = showControls,
            modifier = Modifier.align(Alignment.TopCenter),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // The weighted inner row takes up all the space left over, which pins the favorite
            // button to the right edge even when the channel name is long.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xAA000000))
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Back button + channel info
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = onBack, modifier = Modifier.testTag("btn_fullscreen_back")) {
                        Icon(
                            Icons.Default.ArrowBack, contentDescription = "Back",
                            tint = onBrand,
                            modifier = Modifier.size(22.dp)
                        )
                    }
                    Spacer(modifier = Modifier.width(8.dp))

                    // The channel name and the program line each ellipsize to one line inside the
                    // weighted area.
                    if (activeChannel != null) {
                        Column(
                            modifier = Modifier,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(4.dp))
                                        .background(brandRed)
                                        .padding(horizontal = 6.dp, vertical = 2.dp)
                                ) {
                                    // Shows the channel number with a CH prefix, for example CH 7
                                    // when channelNumber is 7.
                                    Text(
                                        "CH ${activeChannel.channelNumber}",
                                        color = onBrand,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    activeChannel.name,
                                    color = onBrand,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1
                                )
                            }
                            // Joins the current program and its EPG time with a bullet, for
                            // example "News • 20:00" when those are the two values.
                            Text(
                                "${activeChannel.currentProgram} • ${activeChannel.epgTime}",
                                color = brandGold,
                                fontSize = 12.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }
                }

                // Favorite button
                if (activeChannel != null) {
                    // Only the channel id is passed up. The filled or outlined heart reflects
                    // activeChannel.isFavorite, so it changes only once the caller supplies an
                    // updated channel.
                    IconButton(
                        onClick = { onToggleFavorite(activeChannel.id) },
                        modifier = Modifier.testTag("btn_fullscreen_favorite")
                    ) {
                        Icon(
                            imageVector = if (activeChannel.isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                            contentDescription = "Favorite",
                            tint = onBrand,
                            modifier = Modifier.size(22.dp)
                        )
                    }
                }
            }
        }

        // Bottom playback controls
        AnimatedVisibility(
            visible = showControls,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // The four controls are spread evenly across the full width of the bottom bar.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xAA000000))
                    .padding(horizontal = 24.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                // Previous channel
                IconButton(onClick = onPreviousChannel, modifier = Modifier.testTag("btn_prev_channel")) {
                    Icon(Icons.Default.SkipPrevious, contentDescription = "Previous channel", tint = onBrand)
                }

                // Play/Pause
                Box(
                    modifier = Modifier
                        .size(60.dp)
                        .clip(CircleShape)
                        .background(brandRed)
                        .clickable { playerManager.togglePlayPause() }
                        .testTag("btn_fullscreen_play_pause"),
                    contentAlignment = Alignment.Center
                ) {
                    // The icon follows the isPlaying parameter rather than reading the player
                    // directly, so it flips only when the caller recomposes with the new value.
                    Icon(
                        imageVector = if (isPlaying) Top10Icons.pause else Icons.Filled.PlayArrow,
                        contentDescription = if (isPlaying) "Pause" else "Play",
                        modifier = Modifier.size(36.dp),
                        tint = onBrand
                    )
                }

                // Next channel
                IconButton(onClick = onNextChannel, modifier = Modifier.testTag("btn_next_channel")) {
                    Icon(Icons.Default.SkipNext, contentDescription = "Next channel", tint = onBrand)
                }

                // Exit
                IconButton(onClick = onBack, modifier = Modifier.testTag("btn_exit_fullscreen")) {
                    // Exit shares onBack with the back button and the system back gesture.
                    Icon(Icons.Default.Close, contentDescription = "Exit fullscreen", tint = onBrand)
                }
            }
        }

        // Full channel sidebar — slides off-screen to the left when hidden
        AnimatedVisibility(
            visible = showControls,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(
                    top = if (isLandscapeScreen) 64.dp else 72.dp,
                    bottom = if (isLandscapeScreen) 72.dp else 96.dp
                ),
            enter = slideInHorizontally(initialOffsetX = { -it }) + fadeIn(),
            exit = slideOutHorizontally(targetOffsetX = { -it }) + fadeOut()
        ) {
            // Selecting a channel hides the controls and opens a 700 ms window in which key and
            // pointer input cannot bring them back. For example, a pick at time t keeps the
            // overlay hidden until t + 700. The vertical padding keeps the sidebar between the top
            // and bottom bars. The slide offsets of minus the full width move it entirely off the
            // left edge. The sidebar is compact only in landscape. The search state it reports
            // pauses auto-hide.
            ChannelListSidebar(
                    channels = channels,
                    activeChannel = activeChannel,
                    onChannelSelected = { channel ->
                        onChannelSelected(channel)
                        showControls = false
                        // Ignore interactions for 700ms so the overlay stays hidden after a channel click
                        suppressInteractionUntil = System.currentTimeMillis() + 700
                    },
                    width = if (isLandscapeScreen) 260.dp else 320.dp,
                    compact = isLandscapeScreen,
                    onSearchActiveChanged = { active -> searchActive = active }
                )
        }
    }
}
