package com.example.top10live.data.model

/**
 * Model cho External Link
 */
data class ExternalLink(
    val id: String = "",
    val title: String = "",
    val subtitle: String = "",
    val url: String = "",
    val logoUrl: String = "",
    val sortOrder: Int = 0,
    val status: String = "active"        // Trạng thái mặc định: "active"
)
