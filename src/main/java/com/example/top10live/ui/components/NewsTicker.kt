/*
 * Draws a one-line, pill-shaped announcement strip: a small red badge on the left, then the
 * announcement text scrolling horizontally in the remaining width. Nothing is drawn when the text
 * is blank.
 */
package com.example.top10live.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.R
import com.example.top10live.data.model.Announcement
import com.example.ui.theme.brandRed
import com.example.ui.theme.dividerColor
import com.example.ui.theme.onBrand
import com.example.ui.theme.pureWhite
import com.example.ui.theme.subtleLayer

@Composable
fun NewsTicker(
    announcement: Announcement,
    modifier: Modifier = Modifier,
) {
    // A blank or whitespace-only text emits no layout at all, so the strip takes up no space in
    // its parent.
    if (announcement.text.isBlank()) return

    // Modifier order matters: the first padding is an outer margin outside the clip, the gradient
    // fades from subtleLayer on the left to transparent on the right, and the border reuses the
    // 50% corner shape so both ends stay fully rounded.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 2.dp)
            .clip(RoundedCornerShape(50))
            .background(
                Brush.horizontalGradient(
                    listOf(
                        subtleLayer,
                        subtleLayer.copy(alpha = 0f),
                    )
                )
            )
            .border(
                width = 1.dp,
                color = dividerColor.copy(alpha = 0.70f),
                shape = RoundedCornerShape(50),
            )
            .padding(start = 9.dp, top = 4.dp, end = 12.dp, bottom = 4.dp)
            .testTag("breaking_news_ticker"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(4.dp))
                .background(brandRed)
                .padding(horizontal = 6.dp, vertical = 2.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // A blank badgeText falls back to the update_badge string resource.
            Text(
                text = announcement.badgeText.ifBlank { stringResource(R.string.update_badge) },
                color = onBrand,
                fontSize = 9.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 0.4.sp,
                maxLines = 1,
            )
        }

        Spacer(modifier = Modifier.width(8.dp))

        // weight(1f) gives this box whatever width is left after the badge and the 8 dp spacer.
        // clipToBounds keeps the scrolling text from drawing over the badge.
        Box(
            modifier = Modifier
                .weight(1f)
                .clipToBounds(),
            contentAlignment = Alignment.TopStart,
        ) {
            // softWrap false and maxLines 1 keep the text on a single line that may be wider than
            // its box. basicMarquee scrolls only when the text overflows. It waits 700 ms, moves
            // at 45 dp per second, pauses 1200 ms between passes, and Int.MAX_VALUE iterations
            // keep it repeating.
            Text(
                text = announcement.text,
                color = pureWhite,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                softWrap = false,
                maxLines = 1,
                modifier = Modifier
                    .basicMarquee(
                        iterations = Int.MAX_VALUE,
                        initialDelayMillis = 700,
                        repeatDelayMillis = 1_200,
                        velocity = 45.dp,
                    )
                    .testTag("ticker_text_content"),
            )
        }
    }
}
