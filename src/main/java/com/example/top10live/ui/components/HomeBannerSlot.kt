/*
 * Shows one banner ad in a centered slot on the home screen, or nothing when the banner can't be
 * shown. HomeBannerSlot first asks isBannerRenderable, then sizes a fixed-height rounded box that
 * never grows past the standard banner width, and hands the drawing to DynamicBannerAd.
 */
package com.example.top10live.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.example.top10live.data.model.AdConfig
import com.example.top10live.data.model.BannerAd

private val BannerWidth: Dp = 468.dp
private val BannerHeight: Dp = 60.dp

@Composable
fun HomeBannerSlot(
    banner: BannerAd?,
    config: AdConfig,
    modifier: Modifier = Modifier,
    slotTag: String = "home_banner_slot",
) {
    if (!isBannerRenderable(banner, config)) return

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 2.dp)
            .testTag(slotTag),
        contentAlignment = Alignment.Center,
    ) {
        // The width is capped at the banner width but shrinks on narrow screens: 300 dp left
        // inside the padding gives a 300 dp box, while 600 dp still gives 468 dp.
        val slotWidth = if (maxWidth < BannerWidth) maxWidth else BannerWidth
        Box(
            modifier = Modifier
                .width(slotWidth)
                .height(BannerHeight)
                .clip(RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.Center,
        ) {
            DynamicBannerAd(
                banner = banner!!,
                config = config,
                modifier = Modifier.fillMaxSize(),
                showLabel = false,
            )
        }
    }
}

fun isBannerRenderable(banner: BannerAd?, config: AdConfig): Boolean {
    if (banner == null) return false
    // Inactive banners are dropped whatever their type, and case is ignored, so "Active" passes.
    if (!banner.status.equals("active", ignoreCase = true)) return false

    val type = banner.adType.lowercase()
    // A known type needs only its own content, while an unknown type passes if any image, code,
    // unit id or the AdMob flag is present; for example, type "video" with only an adUnitId is
    // accepted.
    return when {
        type == "admob" -> config.admobEnabled
        type == "script" || type == "html" -> banner.adCode.isNotBlank()
        type == "image" -> banner.imageUrl.isNotBlank()
        else -> banner.imageUrl.isNotBlank() ||
            banner.adCode.isNotBlank() ||
            banner.adUnitId.isNotBlank() ||
            config.admobEnabled
    }
}
