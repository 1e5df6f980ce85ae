/*
 * Holds one announcement in read-only fields; with no arguments every string is empty and isLive
 * is true.
 */
package com.example.top10live.data.model

data class Announcement(
    val id: String = "",
    val title: String = "",
    val text: String = "",
    val badgeText: String = "",
    val isLive: Boolean = true
)
