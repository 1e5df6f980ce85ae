/*
 * Gives the app's screens one place to pick their Material icons by a role name, each property
 * returning the matching icon from the Material icon set on every read.
 */
package com.example.top10live.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeDown
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.ui.graphics.vector.ImageVector

/** The app's icon set, one name per icon. */
object Top10Icons {
    val liveTv: ImageVector get() = Icons.Filled.LiveTv
    val globe: ImageVector get() = Icons.Filled.Public
    val starBorder: ImageVector get() = Icons.Filled.StarBorder
    val categoryGrid: ImageVector get() = Icons.Filled.GridView
    val fullscreen: ImageVector get() = Icons.Filled.Fullscreen
    val pause: ImageVector get() = Icons.Filled.Pause
    /**
     * The volume icons come from the auto-mirrored set, so they flip horizontally in right-to-left
     * layouts while the others stay as drawn.
     */
    val volumeDown: ImageVector get() = Icons.AutoMirrored.Filled.VolumeDown
    val volumeOff: ImageVector get() = Icons.AutoMirrored.Filled.VolumeOff
    val volumeUp: ImageVector get() = Icons.AutoMirrored.Filled.VolumeUp
}
