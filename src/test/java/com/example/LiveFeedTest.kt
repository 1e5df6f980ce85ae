/*
 * Seeds the live feed and checks how the view model turns it into channels, presence counts,
 * banners, categories and the announcement ticker, including later writes and field aliases. Each
 * case asserts on view model state, plus visible text where the UI is launched.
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
class LiveFeedTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After
    fun closeApp() = closeApps()

    @Test
    fun feedShowsActiveChannelsInNumberOrderAndFollowsLaterWrites() {
        val (_, viewModel) = launchApp(
            """{"channels": {
                "z": {"name": "Zeta", "channelNumber": 3},
                "a": {"name": "Alpha", "channelNumber": 1},
                "off": {"name": "Hidden", "channelNumber": 2, "isActive": false}
            }}"""
        )
        // Hidden has isActive false and must not appear; the rest are ordered by channelNumber,
        // not by key or by position in the feed.
        rule.onNodeWithText("Alpha").assertExists()
        rule.onNodeWithText("Hidden").assertDoesNotExist()
        assertEquals(listOf("Alpha", "Zeta"), viewModel.channels.value.map { it.name })

        // A later write under channels/n with number 2 lands between Alpha and Zeta.
        writeFirebase("""{"name": "Nova", "channelNumber": 2}""", "channels/n")
        rule.onNodeWithText("Nova").assertExists()
        assertEquals(listOf("Alpha", "Nova", "Zeta"), viewModel.channels.value.map { it.name })
    }

    @Test
    fun onlineBadgeCountsFreshPresenceAndStoppingRemovesTheAppsOwn() {
        val now = System.currentTimeMillis()
        val (scenario, _) = launchApp(
            """{"presence": {
                "fresh": {"last_seen": ${now - 30_000}},
                "stale": {"last_seen": ${now - 300_000}}
            }}"""
        )
        // Only the 30-second entry is fresh, yet the badge says 2 and presence holds three
        // entries, so the running app has added its own entry and counts it.
        rule.onNodeWithText("2 online").assertExists()
        assertEquals(3, (readFirebase("presence") as Map<*, *>).size)

        // Closing the app removes only its own entry; the seeded ones stay.
        scenario.close()
        assertEquals(setOf("fresh", "stale"), (readFirebase("presence") as Map<*, *>).keys)
    }

    @Test
    fun bannerStatusIsNormalisedAndFieldAliasesAreRead() {
        // True, 1, "1", "Enabled" and isActive true all mean active; false, 0, "paused" and
        // isActive false drop the banner.
        val viewModel = startViewModel(
            """{"banners": {
                "b1": {"status": true, "image_url": "i1", "click_url": "c1", "placement": "home_top"},
                "b2": {"status": 1, "ad_code": "<b>x</b>"},
                "b3": {"status": "1", "adType": "admob", "ad_unit_id": "u3"},
                "b4": {"status": "Enabled", "image": "i4", "link": "c4"},
                "b5": {"isActive": true, "htmlScript": "<i>y</i>"},
                "off1": {"status": false, "image_url": "x"},
                "off2": {"status": 0, "image_url": "x"},
                "off3": {"status": "paused", "image_url": "x"},
                "off4": {"isActive": false, "image_url": "x"}
            }}"""
        )
        val banners = viewModel.banners.value.associateBy { it.id }
        assertEquals(setOf("b1", "b2", "b3", "b4", "b5"), banners.keys)
        // b1 and b2 name no adType, so it follows from the content: an image URL gives image, ad
        // code gives script.
        assertEquals(listOf("image", "i1", "c1"), banners.getValue("b1").let { listOf(it.adType, it.imageUrl, it.clickUrl) })
        assertEquals(listOf("script", "<b>x</b>"), banners.getValue("b2").let { listOf(it.adType, it.adCode) })
        assertEquals("u3", banners.getValue("b3").adUnitId)
        // image and link are read as imageUrl and clickUrl, and htmlScript as adCode.
        assertEquals(listOf("i4", "c4"), banners.getValue("b4").let { listOf(it.imageUrl, it.clickUrl) })
        assertEquals("<i>y</i>", banners.getValue("b5").adCode)
    }

    @Test
    fun categoriesGetIdsAndCountsFromTheListOrFromTheChannels() {
        val channels = """"channels": {
            "c1": {"name": "A", "category": "Sports"}, "c2": {"name": "B", "category": "sports"},
            "c3": {"name": "C", "category": "News"}, "c4": {"name": "D", "category": ""}}"""
        val listed = startViewModel("""{$channels, "categories": {
            "k2": {"name": "News", "slug": "", "sortOrder": 2},
            "k1": {"name": "Sports", "slug": "live-sports", "sortOrder": 1}}}""")
        // With a list, ids come from slug or, when it is blank, the lower-cased name; sortOrder
        // sets the order and counts ignore case, so Sports counts 2. All counts all 4 channels,
        // including the one with a blank category.
        assertEquals(
            listOf(Triple("all", "All", 4), Triple("live-sports", "Sports", 2), Triple("news", "News", 1)),
            listed.categories.value.map { Triple(it.id, it.name, it.count) }
        )
        // Without a list, categories come from the channels, with lower-cased ids, ordered by
        // name.
        val derived = startViewModel("""{"channels": {"c1": {"category": "Sports"}, "c2": {"category": "News"}, "c3": {"category": "Sports"}}}""")
        assertEquals(
            listOf(Triple("all", "All", 3), Triple("news", "News", 1), Triple("sports", "Sports", 2)),
            derived.categories.value.map { Triple(it.id, it.name, it.count) }
        )
    }

    @Test
    fun tickerShowsTheFirstActiveAnnouncementUnlessTurnedOff() {
        val viewModel = startViewModel(
            """{"announcements": {
                "a1": {"message": "old news", "status": "inactive"},
                "a2": {"text": "fresh news", "status": "active"},
                "a3": {"message": "later news"}
            }, "appSettings": {"global": {"tickerEnabled": false}}}"""
        )
        // a1 is inactive, so the ticker shows a2, whose text field stands in for message.
        assertEquals("fresh news", viewModel.announcement.value.text)
        assertEquals(false, viewModel.tickerEnabled.value)
    }

    @Test
    fun presenceCountsOnlyNumericLastSeenWithinTwoMinutes() {
        val now = System.currentTimeMillis()
        val viewModel = startViewModel(
            """{"presence": {
                "in": {"last_seen": ${now - 110_000}},
                "out": {"last_seen": ${now - 130_000}},
                "text": {"last_seen": "$now"},
                "none": {"platform": "android"}
            }}"""
        )
        // Among the seeded entries only "in" falls within two minutes; "out" is too old, and a
        // text last_seen or none at all is skipped, so the second counted entry is the app's own
        // presence.
        assertEquals(2, viewModel.onlineUsers.value)
    }
}
