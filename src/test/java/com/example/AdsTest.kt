/*
 * Drives the whole app under Robolectric with seeded feeds to check how banner ads are chosen,
 * rendered and clicked, which unit each AdMob banner uses, and when channel changes count toward
 * the interstitial. Tests seed through launchApp or startViewModel, change the feed through
 * writeFirebase, and assert on tagged nodes inside banner slots or on the view model.
 */
package com.example

import android.content.Intent
import android.webkit.WebView
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.top10live.data.model.AdConfig
import com.example.top10live.data.model.BannerAd
import com.example.top10live.ui.MainViewModel
import com.example.top10live.ui.components.TEST_BANNER_UNIT
import com.example.top10live.ui.components.isBannerRenderable
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AdsTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After
    fun closeApp() = closeApps()

    /**
     * A JSON fragment rather than a full object, so tests splice it into their own feed between
     * braces; stream addresses point at the local host.
     */
    private val channels = """"channels": {
        "a": {"name": "Alpha", "channelNumber": 1, "streamUrl": "http://127.0.0.1:9/a.m3u8"},
        "b": {"name": "Bravo", "channelNumber": 2, "streamUrl": "http://127.0.0.1:9/b.m3u8"}}"""

    /**
     * Matches a tagged node only inside the given slot, so one banner tag can be checked per slot.
     */
    private fun inSlot(slot: String, tag: String) = rule.onNode(hasTestTag(tag) and hasAnyAncestor(hasTestTag(slot)))

    @Test
    fun bannersRenderByTypeAndChannelChangesGoOnPastTheInterstitial() {
        val (scenario, viewModel) = launchApp(
            """{$channels, "banners": {
                "img": {"title": "Promo", "adType": "image", "imageUrl": "http://127.0.0.1:9/p.png", "clickUrl": "http://127.0.0.1:9/go", "placement": "home_top", "status": "active"},
                "adm": {"adType": "admob", "placement": "player_overlay", "status": 1},
                "js": {"adType": "script", "adCode": "<b>sponsor</b>", "placement": "category_top", "status": "enabled"}},
              "ad_settings": {"global": {"admobEnabled": true, "interstitialAdUnit": "unit-i", "interstitialFrequency": 2}}}"""
        )
        // The AdMob banner placed at player_overlay, with status 1 counted as active, shows its
        // sponsor label inside the player slot.
        rule.onNode(hasText("Top10Live Sponsor Banner Ad") and hasAnyAncestor(hasTestTag("player_banner_slot"))).assertExists()
        // Tapping the home_top image banner must start a view intent for its clickUrl, as recorded
        // by Robolectric.
        inSlot("home_banner_slot", "image_banner").performClick()
        val opened = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "http://127.0.0.1:9/go", opened.action to opened.dataString)

        // Clicks b, a, b in turn with an interstitial frequency of 2, and every click must still
        // make its target the active channel.
        repeat(3) { i ->
            val target = if (i % 2 == 0) "b" else "a"
            rule.onNodeWithTag("channel_card_$target").performClick()
            assertEquals(target, viewModel.activeChannel.value?.id)
        }

        rule.onNodeWithTag("categories_tab").performClick()
        rule.onNodeWithTag("script_banner").assertExists()
        // The script banner renders in the only WebView, whose loaded HTML must contain the
        // banner's adCode.
        assertTrue(shadowOf(scenario.views<WebView>().single()).lastLoadDataWithBaseURL.data.contains("<b>sponsor</b>"))
    }

    @Test
    fun homeAndPlayerSlotsPickTheirBannerByPlacement() {
        val image = """"adType": "image", "imageUrl": "http://127.0.0.1:9/i.png""""
        launchApp(
            """{$channels, "banners": {
                "p": {"adType": "admob", "placement": "player_overlay"},
                "s": {$image, "placement": "sidebar"},
                "h": {"adType": "script", "adCode": "<b>h</b>", "placement": "promo_section"}}}"""
        )
        // The home slot shows the promo_section script banner and the player slot the
        // player_overlay AdMob banner; the sidebar image shows in neither.
        inSlot("home_banner_slot", "script_banner").assertExists()
        inSlot("player_banner_slot", "admob_banner").assertExists()

        // This replaces all banners: with a channel_change image present, both slots show it,
        // though a player_overlay AdMob banner still exists.
        writeFirebase("""{"c": {$image, "placement": "channel_change"}, "p": {"adType": "admob", "placement": "player_overlay"}}""", "banners")
        inSlot("home_banner_slot", "image_banner").assertExists()
        inSlot("player_banner_slot", "image_banner").assertExists()

        writeFirebase("""{"x": {"adType": "script", "adCode": " ", "placement": "home_top"}}""", "banners")
        // A script banner whose code is only a space is not renderable, and with nothing else to
        // show the home slot is left out entirely.
        rule.onNodeWithTag("home_banner_slot").assertDoesNotExist()
    }

    @Test
    fun adMobUnitComesFromTheBannerThenTheFormatThenTheTestUnit() {
        val (scenario, _) = launchApp(
            """{$channels, "banners": {"c": {"adType": "admob", "adUnitId": "unit-own", "placement": "category_top"}},
              "ad_settings": {"global": {"bannerAdUnit": "unit-banner", "nativeAdUnit": "unit-native"}}}"""
        )
        rule.onNodeWithTag("categories_tab").performClick()
        val unit = { rule.waitForIdle(); scenario.views<AdView>().single().adUnitId }
        assertEquals("unit-own", unit())
        // Without its own unit, a banner with admobFormat native takes nativeAdUnit; without a
        // format it takes bannerAdUnit.
        writeFirebase("""{"adType": "admob", "admobFormat": "native", "placement": "category_top"}""", "banners/c")
        assertEquals("unit-native", unit())
        writeFirebase("""{"adType": "admob", "placement": "category_top"}""", "banners/c")
        assertEquals("unit-banner", unit())
        // This write replaces the global settings, dropping both unit ids, so the banner falls
        // back to TEST_BANNER_UNIT.
        writeFirebase("""{"admobEnabled": true}""", "ad_settings/global")
        assertEquals(TEST_BANNER_UNIT, unit())

        writeFirebase("""{"admobEnabled": false}""", "ad_settings/global")
        // With AdMob off, an AdMob-type banner that has an image is drawn as an image banner and
        // no AdView is created.
        writeFirebase("""{"adType": "admob", "imageUrl": "http://[::1]:9/f.png", "placement": "category_top"}""", "banners/c")
        inSlot("categories_screen", "image_banner").assertExists()
        assertTrue(scenario.views<AdView>().isEmpty())
    }

    @Test
    fun renderableByTypeAndStatus() {
        val on = AdConfig(admobEnabled = true)
        val off = AdConfig(admobEnabled = false)
        fun ad(type: String, image: String = "", code: String = "", unit: String = "", status: String = "active") =
            BannerAd(adType = type, imageUrl = image, adCode = code, adUnitId = unit, status = status)
        assertEquals(false, isBannerRenderable(null, on))
        assertEquals(false, isBannerRenderable(ad("image", image = "i", status = "inactive"), on))
        // Type matching ignores case: AdMob banners are renderable only when admobEnabled is true.
        assertEquals(listOf(true, false), listOf(on, off).map { isBannerRenderable(ad("AdMob"), it) })
        assertEquals(listOf(true, false), listOf("<b/>", " ").map { isBannerRenderable(ad("html", code = it), on) })
        assertEquals(listOf(true, false), listOf("i", "").map { isBannerRenderable(ad("image", image = it), on) })
        // An unknown type renders with an image, code or unit even with AdMob off; with none of
        // them it renders only when AdMob is on.
        assertEquals(
            listOf(true, true, true, false, true),
            listOf(ad("x", image = "i"), ad("x", code = "c"), ad("x", unit = "u"), ad("x"), ad("x")).zip(listOf(off, off, off, off, on))
                .map { (banner, config) -> isBannerRenderable(banner, config) }
        )
    }

    @Test
    fun onlyChangesWithAdMobOnAndAnActivityCountTowardTheInterstitial() {
        val viewModel = startViewModel("""{$channels, "ad_settings": {"global": {"admobEnabled": true, "interstitialAdUnit": "unit-i"}}}""")
        val counter = MainViewModel::class.java.getDeclaredField("channelChangeCounter").apply { isAccessible = true }
        val channel = viewModel.channels.value.first()
        // Without an activity argument, a change does not count even with AdMob and an
        // interstitial unit set.
        viewModel.selectChannel(channel)
        assertEquals(0, counter.get(viewModel))
        val (scenario, _) = launchApp("""{$channels, "ad_settings": {"global": {"admobEnabled": false}}}""")
        scenario.onActivity { viewModel.selectChannel(channel, it) }
        assertEquals(0, counter.get(viewModel))
        // This view model reads the rewritten setting, so once AdMob is back on the next change
        // made with an activity counts once.
        writeFirebase("""{"admobEnabled": true}""", "ad_settings/global")
        rule.waitForIdle()
        scenario.onActivity { viewModel.selectChannel(channel, it) }
        assertEquals(1, counter.get(viewModel))
    }
}
