/*
 * Theme choices, each with a display label.
 */
package com.example.top10live.data.config

enum class AppThemeMode(val label: String) {
    DARK("Dark"), LIGHT("Light"), SYSTEM("System")
}
