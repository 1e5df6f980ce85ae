/*
 * Draws a full-width, 72dp-tall sponsor slot with rounded corners. When a non-blank image URL is
 * given, it loads that image with Coil to fill the slot. Otherwise it shows a centered placeholder
 * row made of a small badge and a label.
 */
package com.example.top10live.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.ui.theme.navySurface
import com.example.ui.theme.pureWhite

/**
 * The caller's modifier comes first in the chain, so any size constraints it sets apply before the
 * fixed width and height added below.
 */
@Composable
fun BannerAdSection(
    bannerImageUrl: String? = null,
    modifier: Modifier = Modifier
) {
    // Clip runs before background so the fill takes the 12dp rounded shape. The border reuses the
    // same shape so the outline follows the clipped edge.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(72.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(navySurface)
            .border(1.dp, Color(0xFF334155), RoundedCornerShape(12.dp))
            .testTag("banner_ad_section"),
        contentAlignment = Alignment.Center
    ) {
        // isNullOrBlank sends null, empty and whitespace-only URLs (for example "  ") to the
        // placeholder instead of trying to load them.
        if (!bannerImageUrl.isNullOrBlank()) {
            // Crop keeps the aspect ratio and trims any overflow to fill the slot, and the outer
            // clip keeps the cropped corners rounded.
            AsyncImage(
                model = bannerImageUrl,
                contentDescription = "Sponsor Banner Ad",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            // The outer Box centers the row as a whole.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Padding comes after background, so the spacing sits inside the colored pill,
                // which uses the same color as the outer border.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color(0xFF334155))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        text = "AD",
                        color = pureWhite,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // Fixed gap between the badge and the label.
                Spacer(modifier = Modifier.width(10.dp))
                Text(
                    text = "Top10Live Sponsor Banner Ad",
                    color = pureWhite,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
