/*
 * Builds the text styles for the app's MaterialTheme as private TextStyle values gathered into one
 * public Typography object. All four use the platform default font family, so they differ only in
 * size, weight, line height and letter spacing.
 */
package com.example.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Only these four roles are overridden; all other roles keep the Material 3 defaults.
private val titleLargeStyle = TextStyle(
    fontFamily = FontFamily.Default,
    fontWeight = FontWeight.Bold,
    fontSize = 22.sp,
    lineHeight = 28.sp,
    letterSpacing = 0.sp,
)

/**
 * The 24sp line height is 1.5 times the 16sp size, looser than titleLarge's 28sp over 22sp.
 */
private val titleMediumStyle = TextStyle(
    fontFamily = FontFamily.Default,
    fontWeight = FontWeight.SemiBold,
    fontSize = 16.sp,
    lineHeight = 24.sp,
    letterSpacing = 0.15.sp,
)

/**
 * The 20sp line height over 14sp text leaves 6sp of leading per line.
 */
private val bodyMediumStyle = TextStyle(
    fontFamily = FontFamily.Default,
    fontWeight = FontWeight.Normal,
    fontSize = 14.sp,
    lineHeight = 20.sp,
    letterSpacing = 0.25.sp,
)

// 11sp Bold instead of the Material 3 default weight.
private val labelSmallStyle = TextStyle(
    fontFamily = FontFamily.Default,
    fontWeight = FontWeight.Bold,
    fontSize = 11.sp,
    lineHeight = 16.sp,
    letterSpacing = 0.5.sp,
)

/**
 * Top10LiveTheme passes this one object to MaterialTheme in both dark and light mode, so text
 * styles never change with the theme.
 */
val Typography = Typography(
    titleLarge = titleLargeStyle,
    titleMedium = titleMediumStyle,
    bodyMedium = bodyMediumStyle,
    labelSmall = labelSmallStyle,
)
