/*
 * Exercises the fullscreen player on a phone and the TV interface on a leanback device, driving
 * the real activity with clicks, text, rotation, remote keys and back presses, and checking the
 * view model's route and active channel after each step. Both tests share the three-channel feed,
 * with programme info on Alpha.
 */
package com.example

import android.content.pm.PackageManager
import android.view.KeyEvent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.lifecycle.ViewModelProvider
import com.example.top10live.data.model.ScreenRoute
import com.example.top10live.ui.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class FullscreenTvTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After
    fun closeApp() = closeApps()

    private val feed = """{"channels": {
        "a": {"name": "Alpha", "channelNumber": 1, "streamUrl": "http://127.0.0.1:9/a.m3u8", "currentProgram": "Morning Show", "nextProgram": "Noon News"},
        "b": {"name": "Bravo", "channelNumber": 2, "streamUrl": "http://127.0.0.1:9/b.m3u8"},
        "c": {"name": "Charlie", "channelNumber": 3, "streamUrl": "http://127.0.0.1:9/c.m3u8"}}}"""

    @Test
    fun fullscreenOpensByButtonAndRotationAndItsControlsWork() {
        // Settings are reset and the feed seeded before the activity is built, so Alpha is active
        // before the first click.
        freshSettings()
        writeFirebase(feed)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val viewModel = ViewModelProvider(activity)[MainViewModel::class.java]
        val active = { viewModel.activeChannel.value?.id }

        rule.onNodeWithTag("btn_fullscreen").performClick()
        assertEquals(ScreenRoute.FULLSCREEN_PLAYER, viewModel.currentRoute.value)
        // Next moves from a to b; two presses of previous go from b to a and then wrap past the
        // first channel to c.
        rule.onNodeWithTag("btn_next_channel").performClick()
        assertEquals("b", active())
        rule.onNodeWithTag("btn_prev_channel").performClick()
        rule.onNodeWithTag("btn_prev_channel").performClick()
        assertEquals("c", active())
        rule.onNodeWithTag("btn_fullscreen_favorite").performClick()
        assertTrue(viewModel.channels.value.single { it.id == "c" }.isFavorite)
        rule.onNodeWithTag("channel_search_field").performTextInput("brav")
        rule.onNodeWithTag("sidebar_channel_a").assertDoesNotExist()
        rule.onNodeWithTag("sidebar_channel_b").performClick()
        assertEquals("b", active())
        rule.runOnIdle { activity.onBackPressedDispatcher.onBackPressed() }
        assertEquals(ScreenRoute.HOME, viewModel.currentRoute.value)

        // Turning to landscape alone switches the route to the fullscreen player, and turning back
        // to portrait while there returns to HOME.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        rule.waitForIdle()
        assertEquals(ScreenRoute.FULLSCREEN_PLAYER, viewModel.currentRoute.value)
        // The exit button leaves fullscreen even while still in landscape.
        rule.onNodeWithTag("btn_exit_fullscreen").performClick()
        rule.waitForIdle()
        assertEquals(ScreenRoute.HOME, viewModel.currentRoute.value)
        rule.runOnIdle { viewModel.navigateTo(ScreenRoute.FULLSCREEN_PLAYER) }
        RuntimeEnvironment.setQualifiers("+port")
        controller.configurationChange()
        rule.waitForIdle()
        assertEquals(ScreenRoute.HOME, viewModel.currentRoute.value)

        rule.onNodeWithTag("btn_fullscreen").performClick()
        rule.onNodeWithTag("btn_next_channel").assertExists()
        // Controls show right after entering fullscreen and must hide on their own; each pass
        // advances the test clock by 400 ms and reports whether the next button has gone.
        awaitMain {
            rule.mainClock.advanceTimeBy(400)
            rule.onNodeWithTag("btn_next_channel").run { runCatching { assertDoesNotExist() }.isSuccess }
        }
        controller.pause().stop().destroy()
    }

    @OptIn(ExperimentalTestApi::class)
    @Config(qualifiers = "w960dp-h540dp")
    @Test
    fun tvStartsOnTheTvInterfaceWithKeysAndTheExitDialog() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val (scenario, viewModel) = launchApp(feed)
        assertEquals(ScreenRoute.TV_INTERFACE, viewModel.currentRoute.value)
        rule.onNodeWithTag("sidebar_channel_c").assertExists()
        rule.onNodeWithText("Now playing: Morning Show").assertExists()
        rule.onNodeWithText("Up next: Noon News").assertExists()

        // Channel Up goes from a to b and Channel Down back to a, both handled as key input on the
        // TV screen.
        rule.onNodeWithTag("tv_interface_screen").performKeyInput { pressKey(Key.ChannelUp) }
        assertEquals("b", viewModel.activeChannel.value?.id)
        rule.onNodeWithTag("tv_interface_screen").performKeyInput { pressKey(Key.ChannelDown) }
        assertEquals("a", viewModel.activeChannel.value?.id)

        // Presses back through the dispatcher, then lets a second of test time pass for the screen
        // to settle.
        val back = {
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.mainClock.advanceTimeBy(1_000)
        }
        // The first back closes the channel sidebar and opens no dialog.
        back()
        rule.onNodeWithTag("channel_list_sidebar").assertDoesNotExist()
        rule.onNodeWithTag("tv_exit_dialog").assertDoesNotExist()
        // The remote's Back key, pressed and released, as the activity receives it.
        scenario.onActivity { activity ->
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) activity.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
        }
        // The remote Back, sent as raw key events, must open the exit dialog.
        rule.mainClock.advanceTimeBy(1_000)
        rule.onNodeWithTag("tv_exit_dialog").assertExists()
        // Back closes the open dialog; the next back reopens it so the Cancel button can close it
        // too.
        back()
        rule.onNodeWithTag("tv_exit_dialog").assertDoesNotExist()
        back()
        rule.onNodeWithText("বাতিল করুন (Cancel)").performClick()
        rule.onNodeWithTag("tv_exit_dialog").assertDoesNotExist()

        // Presses back up to twice, stopping once the dialog shows, since a first press may only
        // close the sidebar.
        val openExitDialog = {
            repeat(2) { if (rule.onAllNodesWithTag("tv_exit_dialog").fetchSemanticsNodes().isEmpty()) back() }
        }
        openExitDialog()
        rule.onNodeWithText("মোবাইল ইন্টারফেসে যান (Back to Mobile)").performClick()
        assertEquals(ScreenRoute.HOME, viewModel.currentRoute.value)

        rule.runOnIdle { viewModel.navigateTo(ScreenRoute.TV_INTERFACE) }
        openExitDialog()
        rule.onNodeWithText("অ্যাপটি বন্ধ করুন (Exit App)").performClick()
        // The Exit App button finishes the activity.
        scenario.onActivity { assertTrue(it.isFinishing) }
    }
}
