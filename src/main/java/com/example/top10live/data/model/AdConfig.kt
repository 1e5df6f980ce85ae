/*
 * Holds ad settings in read-only fields that all have defaults, so an instance can be built with
 * no arguments.
 */
package com.example.top10live.data.model

/**
 * With no arguments, both ad switches are on, test mode is off, every ID is empty and
 * interstitialFrequency is 3.
 */
data class AdConfig(
    val admobEnabled: Boolean = true,
    val scriptAdsEnabled: Boolean = true,
    val testMode: Boolean = false,
    val androidAppId: String = "",
    val iosAppId: String = "",
    val bannerAdUnit: String = "",
    val interstitialAdUnit: String = "",
    val rewardedAdUnit: String = "",
    val nativeAdUnit: String = "",
    val appOpenAdUnit: String = "",
    val interstitialFrequency: Int = 3
)
