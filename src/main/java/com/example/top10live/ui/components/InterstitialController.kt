/*
 * Keeps at most one preloaded interstitial in singleton state and shows it on demand. preload
 * stores each loaded ad in pending, replacing an earlier one. showIfReady takes the ad out so it
 * is shown only once. It runs the caller's onDone at once when nothing is loaded, or else after
 * the ad is dismissed or fails to show.
 */
package com.example.top10live.ui.components

import android.app.Activity
import android.content.Context

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * Holds one preloaded interstitial; [showIfReady] shows it if available, otherwise calls onDone immediately.
 */
object InterstitialController {
    private var pending: InterstitialAd? = null
    private var onComplete: (() -> Unit)? = null

    fun preload(context: Context, adUnitId: String) {
        // A blank unit id requests nothing, so pending stays as it was.
        if (adUnitId.isBlank()) return
        InterstitialAd.load(
            context,
            adUnitId,
            AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    pending = ad
                }

                // A failed load keeps any ad already loaded.
                override fun onAdFailedToLoad(error: LoadAdError) {}
            },
        )
    }

    fun showIfReady(activity: Activity, onDone: () -> Unit) {
        val ad = pending
        if (ad == null) {
            onDone()
            return
        }
        // Clearing this before showing means a second call while the ad is up finds nothing and
        // runs its onDone at once, without reusing this ad.
        pending = null
        onComplete = onDone
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                onComplete?.invoke()
                onComplete = null
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                onComplete?.invoke()
                onComplete = null
            }
        }
        ad.show(activity)
    }

    fun isReady(): Boolean = pending != null
}
