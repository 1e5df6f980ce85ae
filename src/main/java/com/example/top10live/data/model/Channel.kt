/*
 * Describes one channel as an immutable value, holding its number, logo, stream, backup stream,
 * auth link, category, flags and programme guide text.
 */
package com.example.top10live.data.model

/**
 * Every property has a default, so a no-argument constructor exists and copy() can change single
 * fields.
 */
data class Channel(
    val id: String = "",
    val channelNumber: Int = 0,
    val name: String = "",
    val logoUrl: String = "",
    val streamUrl: String = "",
    val backupStreamUrl: String = "",
    val authUrl: String = "",
    val category: String = "",
    val isActive: Boolean = true,
    val isFeatured: Boolean = false,
    val isFavorite: Boolean = false,
    val streamType: String = "",
    val currentProgram: String = "",
    val nextProgram: String = "",
    val epgTime: String = ""
)
