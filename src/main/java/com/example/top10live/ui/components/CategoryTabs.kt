/*
 * Renders the category filter as a horizontally scrolling row of pill-shaped chips and reports
 * taps upward by category id. The caller owns the selection: it passes the selected id in and gets
 * the tapped id through the callback, so nothing changes on screen until the caller recomposes
 * with the new id.
 */
package com.example.top10live.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.top10live.data.model.Category
import com.example.ui.theme.brandRed
import com.example.ui.theme.navySurface
import com.example.ui.theme.onBrand
import com.example.ui.theme.pureWhite

/** One chip per category; the chip whose id is the selection is highlighted. */
@Composable
fun CategoryTabs(
    categories: List<Category>,
    selectedCategory: String,
    onCategorySelected: (String) -> Unit
) {
    LazyRow(
        modifier = Modifier.fillMaxWidth().testTag("category_tabs"),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        items(categories) { cat ->
            val selected = cat.id.equals(selectedCategory, ignoreCase = true)
            Text(
                text = if (cat.id.equals("all", ignoreCase = true)) stringResource(R.string.category_all) else cat.name,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(if (selected) brandRed else navySurface)
                    .clickable { onCategorySelected(cat.id) }
                    .padding(horizontal = 14.dp, vertical = 6.dp)
                    .testTag("category_tab_${cat.id}"),
                color = if (selected) onBrand else pureWhite,
                fontSize = 12.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
            )
        }
    }
}
