/*
 * Launches the full app with three channels, checks that the home list shows them, and checks that
 * c2 becomes active: the first channel whose stream URL is not empty, so c1 is skipped.
 */
package com.example

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After
    fun closeApp() = closeApps()

    @Test
    fun homeListsTheChannelsAndPlaysTheFirstPlayable() {
        val (_, viewModel) = launchApp(
            """{"channels": {
                "c1": {"name": "Alpha", "channelNumber": 1, "streamUrl": ""},
                "c2": {"name": "Beta", "channelNumber": 2, "streamUrl": "http://127.0.0.1:9/beta.m3u8"},
                "c3": {"name": "Gamma", "channelNumber": 3, "streamUrl": "http://127.0.0.1:9/gamma.m3u8"}
            }}"""
        )
        rule.onNodeWithText("Alpha").assertExists()
        rule.onNodeWithText("Gamma").assertExists()
        assertEquals("c2", viewModel.activeChannel.value?.id)
    }
}
