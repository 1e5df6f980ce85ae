/*
 * Immutable data for one category tile: its identity, label, count, background colour and icon.
 */
package com.example.top10live.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class CategoryGridItem(
    val id: String, val name: String, val count: Int,
    val bgColor: Color, val icon: ImageVector
)
