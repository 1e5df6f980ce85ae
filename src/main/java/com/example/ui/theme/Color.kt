package com.example.ui.theme

import androidx.compose.ui.graphics.Color
import com.example.top10live.data.config.AppSettings

// Brand palette
val brandRed = Color(0xFFE50914)
val brandGold = Color(0xFFFFD700)
val navyDark = Color(0xFF070D1E)

// Fixed colours (do not vary by theme)
val onBrand = Color(0xFFFFFFFF)           // content drawn on brandRed / brandGold
val liveGreen = Color(0xFF00E676)
/**
 * Same value as brandGold but a separate constant, so changing the brand gold leaves borders
 * unchanged.
 */
val borderYellow = Color(0xFFFFD700)
/**
 * Always white, unlike cardBackgroundDark, which is white only in light mode.
 */
val cardBackground = Color(0xFFFFFFFF)

// ─────────────────────────────────────────────────────────────────────────────
// Theme-responsive colours.
//
// Each value below is resolved on every read from AppSettings.isDarkNow, which
// Theme.kt keeps in sync with the selected AppThemeMode (Dark → true,
// Light → false, System → OS setting).
// ─────────────────────────────────────────────────────────────────────────────

// Screen/page background.
val navyBackground: Color
    get() = if (AppSettings.isDarkNow) Color(0xFF0B132B) else Color(0xFFF3F6FB)

/**
 * Both branches match the surface slot of DarkScheme and LightScheme in Theme.kt; change them
 * together.
 */
val navySurface: Color
    get() = if (AppSettings.isDarkNow) Color(0xFF141F38) else Color(0xFFFFFFFF)

val navySurfaceVariant: Color
    get() = if (AppSettings.isDarkNow) Color(0xFF1C2B4E) else Color(0xFFE6ECF6)

// Gradient tail colour.
val navyGradientEnd: Color
    get() = if (AppSettings.isDarkNow) Color(0xFF070D1E) else Color(0xFFE4EBF6)

/**
 * Despite the name, this resolves to white in light mode; only the dark branch is a dark colour.
 */
val cardBackgroundDark: Color
    get() = if (AppSettings.isDarkNow) Color(0xFF16213D) else Color(0xFFFFFFFF)

// Primary text / icons: white in dark mode, dark in light mode.
val pureWhite: Color
    get() = if (AppSettings.isDarkNow) Color(0xFFFFFFFF) else Color(0xFF0F172A)

// Muted / secondary text.
val textMuted: Color
    get() = if (AppSettings.isDarkNow) Color(0xFF8E9CB2) else Color(0xFF5B6B84)

// Borders and dividers.
val dividerColor: Color
    get() = if (AppSettings.isDarkNow) Color(0xFF1E293B) else Color(0xFFDCE4F0)

// Subtle overlay layer. Dark: translucent white. Light: translucent black.
val subtleLayer: Color
    get() = if (AppSettings.isDarkNow) Color(0x1FFFFFFF) else Color(0x14000000)
