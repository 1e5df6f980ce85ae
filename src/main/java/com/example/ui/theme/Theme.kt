package com.example.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.example.top10live.data.config.AppSettings
import com.example.top10live.data.config.AppThemeMode

// Fixed schemes; the neutral slots use the same values as the dark / light
// branches of the responsive colours in Color.kt.
private val DarkScheme = darkColorScheme(
    primary = brandRed,
    onPrimary = Color.White,
    primaryContainer = brandRed,
    secondary = brandGold,
    onSecondary = navyDark,
    background = Color(0xFF0B132B),
    onBackground = Color.White,
    surface = Color(0xFF141F38),
    onSurface = Color.White,
    surfaceVariant = Color(0xFF1C2B4E),
    onSurfaceVariant = Color.White,
    outline = Color(0xFF1E293B),
)

/**
 * Copies the light branches of Color.kt, e.g. surface white and outline 0xFFDCE4F0; editing only
 * one side makes Material components and the custom colours disagree.
 */
private val LightScheme = lightColorScheme(
    primary = brandRed,
    onPrimary = Color.White,
    primaryContainer = brandRed,
    secondary = brandGold,
    onSecondary = navyDark,
    background = Color(0xFFF3F6FB),
    onBackground = Color(0xFF0F172A),
    surface = Color.White,
    onSurface = Color(0xFF0F172A),
    surfaceVariant = Color(0xFFE6ECF6),
    onSurfaceVariant = Color(0xFF0F172A),
    outline = Color(0xFFDCE4F0),
)

/**
 * Decides dark or light mode from the selected [AppThemeMode] and the OS
 * setting, and mirrors the result into [AppSettings.isDarkNow] so the
 * theme-responsive colours resolve accordingly.
 */
@Composable
fun Top10LiveTheme(content: @Composable () -> Unit) {
    val themeMode = AppSettings.themeMode

    // Used as an expression, this when must cover every AppThemeMode, so a new mode will not
    // compile until it gets a branch here.
    val dark = when (themeMode) {
        AppThemeMode.DARK -> true
        AppThemeMode.LIGHT -> false
        // Re-read on every recomposition, so SYSTEM tracks the current OS setting rather than the
        // one at start.
        AppThemeMode.SYSTEM -> isSystemInDarkTheme()
    }
    // Written during composition so the flag is current before the children compose.
    if (AppSettings.isDarkNow != dark) AppSettings.isDarkNow = dark

    // Chosen from the same flag written above, so Material slots and the Color.kt getters show the
    // same mode.
    MaterialTheme(
        colorScheme = if (dark) DarkScheme else LightScheme,
        typography = Typography,
        content = content,
    )
}
