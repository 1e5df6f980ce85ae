/*
 * Shows a full-screen TV playback screen: a media3 PlayerView bound to the manager's player, with
 * a Compose overlay (top bar, left channel sidebar, bottom now-playing bar) and a modal exit panel
 * drawn on top. A few remembered state holders drive everything: overlayVisible, showExitDialog,
 * searchActive, lastInteractionAt and suppressInteractionUntil. Key presses and pointer events go
 * through onUserInteraction, which stamps the interaction time and re-shows the overlay. A polling
 * loop hides the overlay again after TV_OVERLAY_TIMEOUT_MS of quiet, and Back steps from the
 * dialog to the overlay to hidden and back to the dialog. A second effect moves focus to the exit
 * button, the channel list or the root whenever those states change, and the internal helpers at
 * the end read and write the same holders from outside composition.
 */
package com.example.top10live.ui.screens

import android.app.Activity
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.example.R
import com.example.top10live.data.model.Channel
import com.example.top10live.player.Top10PlayerManager
import com.example.top10live.ui.components.Top10Icons
import com.example.ui.theme.brandGold
import com.example.ui.theme.brandRed
import com.example.ui.theme.navySurface
import com.example.ui.theme.onBrand
import com.example.ui.theme.pureWhite
import com.example.ui.theme.textMuted
import kotlinx.coroutines.delay

/**
 * Idle time in milliseconds before the polling loop hides the overlay. The check is a strict
 * greater-than, so exactly 5000 ms of quiet is not yet enough.
 */
private const val TV_OVERLAY_TIMEOUT_MS = 5000L

/**
 * activeChannel may be null, which hides the channel badge and leaves the bottom bar empty. The
 * channel up/down callbacks default to no-ops, but the key handler still consumes those keys.
 */
@Composable
fun TvInterfaceScreen(
    playerManager: Top10PlayerManager,
    channels: List<Channel>,
    activeChannel: Channel?,
    onlineUsersCount: Int = 0,
    onChannelSelected: (Channel) -> Unit,
    onNextChannel: () -> Unit = {},
    onPreviousChannel: () -> Unit = {},
    onBackToMobile: () -> Unit
) {
    // Used only by the Exit App button, which finishes it only when the context is an Activity.
    // For any other context the click does nothing.
    val context = LocalContext.current
    // Starts true, so the overlay shows on first composition until the idle timer hides it.
    val overlayVisible = remember { mutableStateOf(true) }
    val showExitDialog = remember { mutableStateOf(false) }
    // Seeded with the current time, so the first timeout is measured from first composition rather
    // than from zero.
    val lastInteractionAt = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // While true, the auto-hide loop is paused and focus is not routed to the channel list. The
    // holder is shared with the sidebar content and with setSearchActive.
    val searchActive = remember { mutableStateOf(false) }
    // onUserInteraction ignores input while the clock is before this value, and 0 means no
    // suppression. For example, setting it to now + 300 means key presses in the next 300 ms
    // neither reset the idle timer nor reopen the overlay.
    val suppressInteractionUntil = remember { mutableLongStateOf(0L) }

    // rootFocus sits on the outer Box, so it can hold focus and receive key events while the
    // overlay is hidden. listFocus goes to the sidebar and exitFocus to the Exit App button.
    val rootFocus = remember { FocusRequester() }
    val listFocus = remember { FocusRequester() }
    val exitFocus = remember { FocusRequester() }

    // Handle Back Navigation
    BackHandler {
        // Back works as a cycle: an open dialog closes, a visible overlay hides, and a hidden
        // overlay opens the dialog. From a visible overlay, two Back presses therefore open the
        // exit dialog.
        if (showExitDialog.value) {
            showExitDialog.value = false
        } else if (overlayVisible.value) {
            overlayVisible.value = false
        } else {
            showExitDialog.value = true
        }
    }

    // Ticks every 400 ms until the composable leaves composition. Because of the tick, the overlay
    // hides somewhere between just over 5000 ms and about 5400 ms after the last interaction.
    LaunchedEffect(Unit) {
        while (true) {
            delay(400)
            // Auto-hide is paused during search or while the dialog is open. Once both end, a
            // stale lastInteractionAt makes the next tick hide the overlay at once, unless input
            // arrives first.
            if (overlayVisible.value && !searchActive.value && !showExitDialog.value) {
                if ((System.currentTimeMillis() - lastInteractionAt.longValue) >
                    TV_OVERLAY_TIMEOUT_MS
                ) {
                    overlayVisible.value = false
                }
            }
        }
    }

    // Auto focus routing
    LaunchedEffect(showExitDialog.value, overlayVisible.value, channels.isNotEmpty(), searchActive.value) {
        // The effect restarts whenever one of its four keys changes, and the dialog takes priority
        // over the list. FocusRequester.requestFocus throws if its target is not attached, so
        // runCatching swallows that case. The short delays give the newly shown dialog or sidebar
        // time to compose. If the overlay is visible but search is active or the list is empty,
        // nothing is requested.
        runCatching {
            if (showExitDialog.value) {
                delay(100)
                exitFocus.requestFocus()
            } else if (overlayVisible.value && channels.isNotEmpty() && !searchActive.value) {
                delay(150)
                listFocus.requestFocus()
            } else if (!overlayVisible.value) {
                rootFocus.requestFocus()
            }
        }
    }

    // focusable() lets the bare Box take focus, so preview key events still reach it when no
    // overlay child is focused.
    val rootModifier = Modifier
        .fillMaxSize()
        .background(Color.Black)
        .focusRequester(rootFocus)
        .focusable()

    // Preview handlers run before focused children, so channel keys work even while the sidebar
    // list holds focus. Returning false for other keys lets them continue to children, for example
    // for D-pad navigation.
    val screenModifier = rootModifier
        .onPreviewKeyEvent { event ->
            // Any key press but Back wakes the overlay; channel keys switch channels. Back is left
            // to the back handler, which would otherwise hide the overlay that this just showed.
            if (event.type != KeyEventType.KeyDown || event.key == Key.Back) return@onPreviewKeyEvent false
            // Every non-Back key-down counts as interaction, even with the dialog open. In that
            // case only the timestamp is refreshed, because onUserInteraction does not reopen the
            // overlay under the dialog.
            onUserInteraction(
                suppressInteractionUntil = suppressInteractionUntil,
                lastInteractionAt = lastInteractionAt,
                overlayVisible = overlayVisible,
                showExitDialog = showExitDialog,
            )
            // Returning true consumes the channel key so children never see it. Every other key
            // returns false and passes through.
            when (event.key) {
                Key.ChannelUp -> {
                    onNextChannel()
                    true
                }
                Key.ChannelDown -> {
                    onPreviousChannel()
                    true
                }
                else -> false
            }
        }
        .pointerInput(Unit) {
            // Every pointer event (press, move or release) counts as interaction. Events are only
            // observed, not consumed, so clicks still reach the buttons underneath.
            awaitPointerEventScope {
                while (true) {
                    awaitPointerEvent()
                    onUserInteraction(
                        suppressInteractionUntil = suppressInteractionUntil,
                        lastInteractionAt = lastInteractionAt,
                        overlayVisible = overlayVisible,
                        showExitDialog = showExitDialog,
                    )
                }
            }
        }
        .testTag("tv_interface_screen")

    // Children stack in declaration order: the video is at the bottom, the three bars sit above
    // it, and the exit panel is drawn last, over everything.
    Box(modifier = screenModifier, contentAlignment = Alignment.TopStart) {
        // TV ExoPlayer fullscreen
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    // The player is set once here. update rebinds it only if player later
                    // returns a different instance.
                    player = playerManager.player
                    // With the native controller off, only the Compose overlay is shown over the
                    // video.
                    useController = false // Disable native overlay to show Compose UI
                    // FIT scales the video to fit inside the view while keeping its aspect ratio.
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { playerView ->
                val player = playerManager.player
                if (playerView.player != player) {
                    // update runs on recomposition, and comparing instances means the view is
                    // rebound only when the manager exposes a different player.
                    playerView.player = player
                }
            },
            onRelease = { playerView ->
                playerView.player = null
            }
        )

        // --- TOP BAR ---
        AnimatedVisibility(
            visible = overlayVisible.value && !showExitDialog.value,
            modifier = Modifier.align(Alignment.TopCenter),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // The gradient fades to transparent toward the bottom. Clicking the exit row opens the
            // dialog, which also hides all three bars because each bar's visibility excludes
            // showExitDialog.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color(0xE6070D1E), Color.Transparent)))
                    .padding(horizontal = 24.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Top-Left Logo and App Info
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Exit Mode Button
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(brandRed)
                            .clickable { showExitDialog.value = true }
                            .padding(horizontal = 12.dp, vertical = 6.dp)
                            .testTag("btn_tv_exit"),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.exit_tv_mode),
                            modifier = Modifier.size(18.dp),
                            tint = onBrand
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            text = "বাহির (Exit)",
                            color = onBrand,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    
                    Spacer(modifier = Modifier.width(16.dp))
                    Icon(
                        imageVector = Top10Icons.liveTv,
                        contentDescription = "TV Logo",
                        modifier = Modifier.size(26.dp),
                        tint = brandGold
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "TOP10LIVE TV",
                        color = brandGold,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }

                // Watching Now badge and active channel mini info
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(Color(0x2600E676))
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier
                                .size(7.dp)
                                .clip(CircleShape)
                                .background(Color(0xFF22C55E))
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        // The online count is formatted into the watching_now resource and shows 0
                        // when the caller passes nothing.
                        Text(
                            text = stringResource(R.string.watching_now, onlineUsersCount),
                            color = Color(0xFF4ADE80),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    
                    // The channel number badge and name appear only when there is an active
                    // channel.
                    if (activeChannel != null) {
                        Spacer(modifier = Modifier.width(12.dp))
                        Box(
                            modifier = Modifier
                                .background(brandRed, RoundedCornerShape(6.dp))
                                .padding(horizontal = 10.dp, vertical = 3.dp)
                        ) {
                            Text(
                                text = "CH ${activeChannel.channelNumber}",
                                color = onBrand,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        Spacer(modifier = Modifier.width(10.dp))
                        Text(
                            text = activeChannel.name,
                            color = onBrand,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }

        // --- LEFT SIDEBAR CHANNEL LIST ---
        AnimatedVisibility(
            visible = overlayVisible.value && !showExitDialog.value,
            modifier = Modifier.align(Alignment.CenterStart),
            enter = slideInHorizontally(
                initialOffsetX = { -it }
            ) + fadeIn(),
            exit = slideOutHorizontally(
                targetOffsetX = { -it }
            ) + fadeOut()
        ) {
            // The sidebar receives listFocus and the same state holders this screen uses, so its
            // visibility, search and suppression state are shared with the logic above. Content is
            // a member of that object and is called through run inside the AnimatedVisibility
            // scope.
            ChannelSidebarVisibilityContent(
                channels = channels,
                activeChannel = activeChannel,
                onChannelSelected = onChannelSelected,
                listFocus = listFocus,
                overlayVisible = overlayVisible,
                suppressInteractionUntil = suppressInteractionUntil,
                searchActive = searchActive
            ).run { Content() }
        }

        // --- BOTTOM NOW PLAYING / UP NEXT BAR ---
        AnimatedVisibility(
            visible = overlayVisible.value && !showExitDialog.value,
            modifier = Modifier.align(Alignment.BottomStart),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // With no active channel, the bottom AnimatedVisibility still runs but draws nothing.
            if (activeChannel != null) {
                // A blank program title falls back to the channel name. For example, "" or "  "
                // shows the name instead.
                val nowPlaying = activeChannel.currentProgram.ifBlank { activeChannel.name }

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xDD070D1E))))
                        .padding(start = 340.dp, top = 8.dp, end = 24.dp, bottom = 14.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = stringResource(R.string.now_playing_prefix, nowPlaying),
                        color = onBrand,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The up-next line and its spacer appear only when nextProgram has
                    // non-whitespace text.
                    if (activeChannel.nextProgram.isNotBlank()) {
                        Spacer(modifier = Modifier.height(2.dp))
                        Text(
                            text = stringResource(R.string.up_next_prefix, activeChannel.nextProgram),
                            color = brandGold,
                            fontSize = 12.sp
                        )
                    }
                }
            }
        }

        // --- PREMIUM EXIT APP OR GO MOBILE DIALOG ---
        if (showExitDialog.value) {
            // The exit panel is an in-tree overlay, not a separate dialog window, so Back still
            // reaches the BackHandler above, which closes it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xCC000000))
                    .padding(24.dp),
                contentAlignment = Alignment.Center
            ) {
                Card(
                    modifier = Modifier
                        .width(420.dp)
                        .border(2.dp, brandGold, RoundedCornerShape(16.dp))
                        .testTag("tv_exit_dialog"),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = navySurface),
                    elevation = CardDefaults.cardElevation(defaultElevation = 12.dp)
                ) {
                    Column(
                        modifier = Modifier.padding(24.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            imageVector = Top10Icons.liveTv,
                            contentDescription = "Exit App",
                            modifier = Modifier.size(44.dp),
                            tint = brandGold
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            text = "অ্যাপ থেকে বের হতে চান?",
                            color = pureWhite,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                        Spacer(modifier = Modifier.height(6.dp))
                        Text(
                            text = "টিভি অ্যাপ বন্ধ করতে বা মোবাইল ইন্টারফেসে ফিরে যেতে বাটন চাপুন।",
                            color = textMuted,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center
                        )
                        // Only the first button carries exitFocus, so focus routing lands on Exit
                        // App each time the panel opens.
                        Spacer(modifier = Modifier.height(20.dp))

                        // Exit Button
                        Button(
                            onClick = { (context as? Activity)?.finish() },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(46.dp)
                                .focusRequester(exitFocus),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = brandRed)
                        ) {
                            Text("অ্যাপটি বন্ধ করুন (Exit App)", fontWeight = FontWeight.Bold)
                        }

                        // Back to Mobile clears the dialog flag before calling onBackToMobile, so
                        // the flag is already false if this screen stays composed.
                        Spacer(modifier = Modifier.height(10.dp))

                        // Back to Mobile Button
                        Button(
                            onClick = {
                                showExitDialog.value = false
                                onBackToMobile()
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(44.dp),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1E293B))
                        ) {
                            Text("মোবাইল ইন্টারফেসে যান (Back to Mobile)", fontWeight = FontWeight.SemiBold)
                        }

                        // Cancel only closes the panel. The focus effect then moves focus to the
                        // list if the overlay is visible and not searching, or to the root if the
                        // overlay is hidden.
                        Spacer(modifier = Modifier.height(10.dp))

                        // Cancel Button
                        Button(
                            onClick = { showExitDialog.value = false },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(42.dp),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF334155))
                        ) {
                            Text("বাতিল করুন (Cancel)", color = Color.Gray, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Returns early while suppressed. Otherwise it refreshes the idle timestamp and makes the overlay
 * visible, but only when the exit dialog is closed. When showExitDialog is omitted, a fresh false
 * state is used, so such callers always reopen a hidden overlay.
 */
internal fun onUserInteraction(
    suppressInteractionUntil: MutableLongState,
    lastInteractionAt: MutableLongState,
    overlayVisible: MutableState<Boolean>,
    showExitDialog: MutableState<Boolean> = mutableStateOf(false),
) {
    // Example: with suppressInteractionUntil at now + 200, the call changes nothing. Once the
    // clock passes that value, input counts again.
    if (System.currentTimeMillis() < suppressInteractionUntil.longValue) return
    lastInteractionAt.longValue = System.currentTimeMillis()
    if (!overlayVisible.value && !showExitDialog.value) {
        overlayVisible.value = true
    }
}

/**
 * These one-line wrappers let code outside composition drive or inspect the same holders the
 * screen observes. Writes recompose the screen and can restart the focus effect.
 */
internal fun setOverlayVisible(overlayVisible: MutableState<Boolean>, value: Boolean) { overlayVisible.value = value }
internal fun isOverlayVisible(overlayVisible: MutableState<Boolean>): Boolean = overlayVisible.value
internal fun isExitDialogShown(showExitDialog: MutableState<Boolean>): Boolean = showExitDialog.value
/**
 * Setting a future timestamp here mutes onUserInteraction until then. Setting 0 or any past time
 * lifts the mute.
 */
internal fun setSuppressInteractionUntil(suppressInteractionUntil: MutableLongState, value: Long) {
    suppressInteractionUntil.longValue = value
}
/**
 * Setting true pauses auto-hide and list focus routing. Setting it back to false restarts the
 * focus effect.
 */
internal fun setSearchActive(searchActive: MutableState<Boolean>, value: Boolean) { searchActive.value = value }
