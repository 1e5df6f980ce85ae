package com.example.top10live.ui.screens

/**
 * Private, so these constants are visible only inside this file.
 */
private enum class SettingsDialog { THEME, LANGUAGE, QUALITY, ABOUT }
