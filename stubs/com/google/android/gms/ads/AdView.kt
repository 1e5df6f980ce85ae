// Stand-in for the Google Mobile Ads SDK (an ad service that cannot be had here): the members the
// app calls, with no ads behind them. Every banner request reports "no fill".
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View

class AdView(context: Context) : View(context) {
    var adListener: AdListener = AdListener()
    var adUnitId: String = ""

    /**
     * The size is ignored here, whereas the SDK's setAdSize fixes the banner's size; this view
     * measures like a plain View.
     */
    fun setAdSize(size: AdSize) {}

    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post { adListener.onAdFailedToLoad(LoadAdError(3, "No fill.")) }
    }

    fun destroy() {}
}

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize private constructor() {
    companion object {
        @JvmField
        val BANNER = AdSize()
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

open class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}
