/*
 * Lists selectable app languages, each with a locale tag and label.
 */
package com.example.top10live.data.config

enum class AppLanguage(val tag: String, val label: String) {
    BENGALI("", ""),
    ENGLISH("", "English")
}
