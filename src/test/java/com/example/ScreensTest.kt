/*
 * Exercises the Compose screens through launchApp: it finds nodes by test tag or text, acts on
 * them, and reads the result back from MainViewModel, settings or the player. A few checks use
 * startViewModel alone, where only filtering or navigation state matters. feed is a getter, so the
 * JSON is built with this instance's server port and every stream and link URL points at the local
 * StreamServer. Teardown closes the started apps before the server.
 */
package com.example

import android.content.Context
import android.webkit.WebView
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.top10live.data.config.AppSettings
import com.example.top10live.data.config.StreamQuality
import com.example.top10live.data.model.ScreenRoute
import com.example.ui.theme.navyBackground
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val server = StreamServer()

    @After
    fun stop() {
        closeApps()
        server.close()
    }

    /**
     * Three channels in two categories, one active announcement for the ticker, and links whose
     * sortOrder puts l2 before l1, with l3 inactive.
     */
    private val feed
        get() = """{"channels": {
            "n1": {"name": "News One", "channelNumber": 1, "category": "News", "streamUrl": "${server.base}/n1.wav"},
            "s1": {"name": "Sport One", "channelNumber": 2, "category": "Sports", "streamUrl": "${server.base}/s1.wav"},
            "s2": {"name": "Sport Two", "channelNumber": 3, "category": "Sports", "streamUrl": "${server.base}/s2.wav"}},
          "categories": {"k1": {"name": "News", "slug": "news", "sortOrder": 1}, "k2": {"name": "Sports", "slug": "sports", "sortOrder": 2}},
          "announcements": {"a": {"message": "Breaking text", "status": "active"}},
          "links": {"l1": {"title": "Site B", "url": "${server.base}/b", "sortOrder": 2},
                    "l2": {"title": "Site A", "url": "${server.base}/a", "sortOrder": 1},
                    "l3": {"title": "Site Off", "url": "${server.base}/c", "status": "inactive"}}}"""

    @Test
    fun homeTickerTabsCardsAndStars() {
        val (_, viewModel) = launchApp(feed)
        rule.onNodeWithText("Breaking text").assertExists()
        // Writing tickerEnabled false under appSettings/global is expected to hide the ticker
        // while the app runs, with no relaunch.
        writeFirebase("""{"tickerEnabled": false}""", "appSettings/global")
        rule.onNodeWithText("Breaking text").assertDoesNotExist()

        rule.onNodeWithTag("category_tab_sports").performClick()
        rule.onNodeWithText("News One").assertDoesNotExist()
        // Tapping a card plays that channel, while tapping the star on another card only marks it
        // as a favourite and leaves s2 active.
        rule.onNodeWithTag("channel_card_s2").performClick()
        assertEquals("s2", viewModel.activeChannel.value?.id)
        rule.onNodeWithTag("channel_favorite_s1").performClick()
        assertEquals("s2", viewModel.activeChannel.value?.id)
        assertTrue(viewModel.channels.value.single { it.id == "s1" }.isFavorite)
    }

    @Test
    fun categoriesShowCountsAndPickingOneFiltersHome() {
        val (_, viewModel) = launchApp(feed)
        rule.onNodeWithTag("categories_tab").performClick()
        // The All entry counts all three channels and Sports counts two; picking Sports returns to
        // home with only that category shown.
        rule.onNodeWithTag("category_item_all").assertTextContains("3")
        rule.onNodeWithTag("category_item_sports").assertTextContains("2").performClick()
        assertEquals(ScreenRoute.HOME, viewModel.currentRoute.value)
        rule.onNodeWithText("Sport One").assertExists()
        rule.onNodeWithText("News One").assertDoesNotExist()
    }

    @Test
    fun searchFiltersByTextAndTabAndPlaysThePick() {
        val (_, viewModel) = launchApp(feed)
        rule.onNodeWithTag("btn_search").performClick()
        assertEquals(ScreenRoute.SEARCH, viewModel.currentRoute.value)
        // The query "one" matches News One and Sport One but not Sport Two; the Sports tab then
        // narrows the results further.
        rule.onNodeWithTag("search_input").performTextInput("one")
        rule.onNodeWithText("News One").assertExists()
        rule.onNodeWithText("Sport Two").assertDoesNotExist()
        rule.onNodeWithTag("category_tab_sports").performClick()
        rule.onNodeWithText("News One").assertDoesNotExist()
        rule.onNodeWithText("Sport One").performClick()
        assertEquals("s1", viewModel.activeChannel.value?.id)
        // Choosing a search result plays it and goes back to home.
        assertEquals(ScreenRoute.HOME, viewModel.currentRoute.value)
    }

    @Test
    fun favouritesShowOnlyStarredChannels() {
        launchApp(feed)
        // Starring s2 on home is what makes it the only channel on the favourites screen.
        rule.onNodeWithTag("channel_favorite_s2").performClick()
        rule.onNodeWithTag("btn_favorites").performClick()
        rule.onNodeWithText("Sport Two").assertExists()
        rule.onNodeWithText("News One").assertDoesNotExist()
    }

    @Test
    fun recentlyListsWithCycledLabelsPlaysThePickAndGoesHome() {
        val (scenario, viewModel) = launchApp(feed)
        rule.runOnIdle { viewModel.navigateTo(ScreenRoute.RECENTLY) }
        // The two entries are expected to carry different fixed time labels, written with Bengali
        // digits.
        rule.onNodeWithTag("channel_list_item_n1").assertTextContains("২ ঘণ্টা আগে")
        rule.onNodeWithTag("channel_list_item_s1").assertTextContains("৪ ঘণ্টা আগে").performClick()
        assertEquals("s1", viewModel.activeChannel.value?.id)
        assertEquals(ScreenRoute.HOME, viewModel.currentRoute.value)

        rule.runOnIdle { viewModel.navigateTo(ScreenRoute.RECENTLY) }
        // The list is scrolled until common_button is composed, because a lazily laid-out list
        // need not have built it yet.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag("common_button"))
        rule.onNodeWithTag("common_button").performClick()
        assertEquals(ScreenRoute.HOME, viewModel.currentRoute.value)

        rule.runOnIdle { viewModel.navigateTo(ScreenRoute.RECENTLY) }
        rule.onNodeWithTag("recently_screen").assertExists()
        // The system back press from Recently leads home.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        assertEquals(ScreenRoute.HOME, viewModel.currentRoute.value)
    }

    @Test
    fun linksListTheActiveOnesAndOpenInTheWebView() {
        val (scenario, viewModel) = launchApp(feed)
        rule.onNodeWithTag("links_tab").performClick()
        rule.onNodeWithText("Site B").assertExists()
        rule.onNodeWithText("Site Off").assertDoesNotExist()
        // Links come sorted by ascending sortOrder, and the inactive l3 is left out.
        assertEquals(listOf("l2", "l1"), viewModel.links.value.map { it.id })

        rule.onNodeWithTag("link_item_l2").performClick()
        rule.onNodeWithTag("web_link_view").assertExists()
        // The Robolectric shadow records the last URL given to the single WebView in the window,
        // which must be l2's URL.
        assertEquals("${server.base}/a", shadowOf(scenario.views<WebView>().single()).lastLoadedUrl)
        rule.onNodeWithTag("btn_web_back").performClick()
        // The web back button returns to the links list, not to home.
        assertEquals(ScreenRoute.LINKS, viewModel.currentRoute.value)
    }

    @Test
    fun settingsChangeThemeTickerQualityReconnectCacheAboutAndLanguage() {
        val (scenario, viewModel) = launchApp(feed)
        rule.onNodeWithTag("settings_tab").performClick()
        rule.onNodeWithText("Theme").performClick()
        rule.onNodeWithText("Light").performClick()
        // Choosing Light changes the value of navyBackground, read inside runOnIdle after
        // recomposition.
        assertEquals(Color(0xFFF3F6FB), rule.runOnIdle { navyBackground })

        // The switches are fetched once and picked by position, so the indexes depend on the order
        // in which the settings screen composes them.
        val switches = rule.onAllNodes(isToggleable())
        switches[0].performClick() // notifications
        switches[1].performScrollTo().performClick() // auto-reconnect
        assertFalse(AppSettings.autoReconnect)
        rule.onNodeWithText("Stream quality").performScrollTo().performClick()
        rule.onNodeWithText("720p").performClick()
        val player = viewModel.playerManager.player!!
        // Choosing 720p is expected to set the live player's maximum video height to 720, and
        // turning on data saver lowers it to 480.
        assertEquals(720, player.trackSelectionParameters.maxVideoHeight)
        switches[2].performScrollTo().performClick() // data saver
        assertEquals(480, player.trackSelectionParameters.maxVideoHeight)

        rule.onNodeWithText("Clear cache").performScrollTo().performClick()
        // Only the start of the toast is fixed, and the text in the parentheses varies.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cache cleared ("))
        rule.onNodeWithText("About").performScrollTo().performClick()
        rule.onNodeWithText("Top10Live streams live TV channels. Version 1.0.").assertExists()
        rule.onNodeWithText("OK").performClick()

        rule.onNodeWithTag("home_tab").performClick()
        rule.onNodeWithText("Breaking text").assertDoesNotExist()

        // Changing the language is expected to recreate the activity, so the instance captured
        // before must differ from the one seen after.
        lateinit var before: MainActivity
        scenario.onActivity { before = it }
        rule.onNodeWithTag("settings_tab").performClick()
        rule.onNodeWithText("Language").performClick()
        rule.onNodeWithText("English").performClick()
        rule.waitForIdle()
        scenario.onActivity { assertNotSame(before, it) }

    }

    @Test
    fun filterAppliesFavouritesThenCategoryByIdNameOrSlugThenQuery() {
        val viewModel = startViewModel(
            """{"channels": {
                "a": {"name": "Alpha", "channelNumber": 12, "category": "Live Sports"},
                "b": {"name": "Bravo", "channelNumber": 3, "category": "Live Sports"},
                "c": {"name": "Sportsman", "channelNumber": 21, "category": "News"}},
              "categories": {"k": {"name": "Live Sports", "slug": "ls", "sortOrder": 1}}}"""
        )
        // Sets the category and the query, runs the main looper so that filteredChannels,
        // collected by startViewModel, is worked out again, and returns the ids in order.
        fun shown(category: String, query: String = "") = viewModel.run {
            selectCategory(category); setSearchQuery(query)
            org.robolectric.shadows.ShadowLooper.idleMainLooper()
            filteredChannels.value.map { it.id }
        }
        // The category matches by slug (ls), by name in any case (live sports) and in the
        // hyphenated form (live-sports); b comes before a because channel number 3 sorts before
        // 12.
        assertEquals(listOf("b", "a"), shown("ls"))
        assertEquals(listOf("b", "a"), shown("live sports"))
        assertEquals(listOf("b", "a"), shown("live-sports"))
        // The query "2" matches a through its channel number 12, while b's 3 does not match.
        assertEquals(listOf("a"), shown("ls", "2"))
        // "1" matches channel numbers 12 and 21, and no name.
        assertEquals(listOf("a", "c"), shown("all", "1"))
        // SPORTS matches in any case: a and b through their category Live Sports, and c through
        // its name Sportsman.
        assertEquals(listOf("b", "a", "c"), shown("all", "SPORTS"))
        viewModel.toggleFavorite("b")
        viewModel.navigateTo(ScreenRoute.FAVORITES)
        assertEquals(listOf("b"), shown("all"))
        // Favourites are applied first, so the News category inside the favourites route leaves
        // nothing, since c is not starred.
        assertEquals(emptyList<String>(), shown("news"))
    }

    @Test
    fun closingSearchClearsTheQuery() {
        val viewModel = startViewModel(feed)
        viewModel.toggleSearchOpen()
        viewModel.setSearchQuery("sport")
        viewModel.toggleSearchOpen()
        // Closing search is expected to clear the query as well as hide the field.
        assertEquals("", viewModel.searchQuery.value)
    }

    @Test
    fun webContentPausesPlaybackAndLeavingResumesOnlyWhatWasPlaying() {
        val viewModel = startViewModel(feed)
        val player = viewModel.playerManager
        awaitMain { player.isPlaying.value }
        // Opening Links pauses playback; opening a link and then leaving for Settings resumes it,
        // because it was playing before.
        viewModel.navigateTo(ScreenRoute.LINKS)
        awaitMain { !player.isPlaying.value }
        viewModel.openLink(viewModel.links.value.first())
        viewModel.navigateTo(ScreenRoute.LINKS)
        viewModel.navigateTo(ScreenRoute.SETTINGS)
        awaitMain { player.isPlaying.value }

        // This time the user paused before entering Links, so leaving must not resume. The 300 ms
        // sleep and the idle give any late resume a chance to show before the assertion.
        player.pause()
        awaitMain { !player.isPlaying.value }
        viewModel.navigateTo(ScreenRoute.LINKS)
        viewModel.navigateTo(ScreenRoute.HOME)
        Thread.sleep(300)
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        assertFalse(player.isPlaying.value)
    }

    @Test
    fun dataSaverCapsAtFourEightyAndAutoLeavesNoCap() {
        // The singletons are reset and then set up again, so AppSettings reads this test's
        // preferences.
        freshSettings()
        AppSettings.init(ApplicationProvider.getApplicationContext())
        AppSettings.updateQuality(StreamQuality.AUTO)
        // AUTO quality gives 0, meaning no cap, and data saver then brings in the 480 cap.
        assertEquals(0, AppSettings.effectiveMaxHeight)
        AppSettings.updateDataSaver(true)
        assertEquals(480, AppSettings.effectiveMaxHeight)
    }
}
