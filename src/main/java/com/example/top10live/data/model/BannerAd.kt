/*
 * Holds one banner ad in read-only string fields that all default to empty, so an instance can be
 * built with no arguments.
 */
package com.example.top10live.data.model

data class BannerAd(
    val id: String = "",
    val title: String = "",
    val adType: String = "",
    val imageUrl: String = "",
    val clickUrl: String = "",
    val admobFormat: String = "",
    val adUnitId: String = "",
    val adCode: String = "",
    val placement: String = "",
    val status: String = ""
)
