/*
 * Renders one ad slot from a BannerAd and an AdConfig. DynamicBannerAd drops null or inactive
 * banners, optionally draws a small label, then picks a renderer from the ad type and from which
 * banner fields are filled. AdMobBanner hosts an AdView whose listener sets two Compose state
 * flags, and those flags decide what is drawn beneath it. ScriptBanner wraps ad_code in an HTML
 * page inside a WebView, and ImageBanner loads a tappable image. Each native view is built once
 * per key and torn down through onRelease when the slot leaves composition or its key changes.
 */
package com.example.top10live.ui.components

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.SubcomposeAsyncImage
import com.example.R
import com.example.top10live.data.model.AdConfig
import com.example.top10live.data.model.BannerAd
import com.example.ui.theme.navySurface
import com.example.ui.theme.textMuted
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

/**
 * Dynamic ad/banner widget.
 * Routes per `ad_type`:
 *   • admob         → Google AdMob banner via AndroidView (uses ad_unit_id / global unit)
 *   • script / html → WebView that runs `ad_code`
 *   • image         → tappable image
 *   • other         → if image_url is non-blank → image; else if ad_code present → script; else AdMob.
 */
const val TEST_BANNER_UNIT = "ca-app-pub-3940256099942544/6300978111"
const val TEST_INTERSTITIAL_UNIT = "ca-app-pub-3940256099942544/1033173712"

@Composable
fun DynamicBannerAd(
    banner: BannerAd?,
    config: AdConfig,
    modifier: Modifier = Modifier,
    showLabel: Boolean = true,
) {
    // A null banner composes nothing, not even the label; the status check ignores case, so
    // "Active" or "ACTIVE" also pass.
    if (banner == null) return
    // Only banners with status "active" are shown.
    if (!banner.status.equals("active", ignoreCase = true)) return

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (showLabel) {
            Text(
                text = stringResource(R.string.advertisement),
                modifier = Modifier.padding(start = 6.dp, bottom = 2.dp),
                color = textMuted, fontSize = 9.sp,
                fontWeight = FontWeight.Medium,
            )
        }

        // Lowercasing lets "AdMob" or "Image" match the branches below.
        val type = banner.adType.lowercase()
        
        // Branch order matters: a "script" or "html" banner goes to the WebView even when it also
        // has an image URL, while an unknown type such as "video" with imageUrl "a.png" takes the
        // image branch, and with a blank imageUrl but non-blank adCode takes the script branch.
        when {
            type == "admob" -> {
                AdMobBanner(banner = banner, config = config, modifier = Modifier.fillMaxWidth(), showLabel = showLabel)
            }
            type == "script" || type == "html" -> {
                ScriptBanner(banner, Modifier)
            }
            type == "image" || banner.imageUrl.isNotBlank() -> {
                ImageBanner(banner, Modifier)
            }
            banner.adCode.isNotBlank() -> {
                ScriptBanner(banner, Modifier)
            }
            else -> {
                // No image and no ad code: fall back to an AdMob banner
                AdMobBanner(banner = banner, config = config, modifier = Modifier.fillMaxWidth(), showLabel = showLabel)
            }
        }
    }
}

/**
 * Shows the banner image at full width and opens clickUrl on tap; a blank imageUrl shows
 * BannerAdSection instead.
 */
@Composable
private fun ImageBanner(banner: BannerAd, modifier: Modifier) {
    if (banner.imageUrl.isBlank()) {
        BannerAdSection(modifier = modifier)
        return
    }
    val ctx = LocalContext.current
    // Keyed on the raw URL, so the rewrite reruns only when imageUrl changes.
    val url = remember(banner.imageUrl) { sanitizeUrl(banner.imageUrl) }
    // With a blank clickUrl the box gets no click handler at all.
    val clickableModifier = if (banner.clickUrl.isNotBlank()) {
        Modifier.clickable {
            // Any exception from parsing or starting the activity is logged, so a bad link or
            // missing handler does not crash the tap.
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(banner.clickUrl))
                ctx.startActivity(intent)
            } catch (e: Exception) {
                Log.w("ImageBanner", "Could not open clickUrl", e)
            }
        }
    } else {
        Modifier
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(navySurface)
            .then(clickableModifier)
            .testTag("image_banner"),
        contentAlignment = Alignment.Center
    ) {
        // Height is held between 50 and 250 dp, and a failed load draws BannerAdSection in the
        // image's place.
        SubcomposeAsyncImage(
            model = url,
            contentDescription = banner.title.ifBlank { "Sponsor Banner Ad" },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp, max = 250.dp),
            error = {
                BannerAdSection()
            },
            contentScale = ContentScale.FillWidth
        )
    }
}

/** Real AdMob banner. Reserves a fixed slot so layout doesn't shift while the SDK loads. */
@Composable
private fun AdMobBanner(
    banner: BannerAd,
    config: AdConfig,
    modifier: Modifier,
    showLabel: Boolean,
) {
    // With AdMob disabled, no AdView is created: the image is shown if there is one, otherwise the
    // placeholder.
    if (!config.admobEnabled) {
        if (banner.imageUrl.isNotBlank()) {
            ImageBanner(banner, modifier)
        } else {
            // Fallback to simple placeholder if image URL is completely empty/missing
            BannerAdSection(modifier = modifier)
        }
        return
    }
    
    // A banner's own unit id wins over the global one; see resolveUnit.
    val unitId = resolveUnit(banner, config)
    if (unitId == null) return
    
    // These flags are written from the AdListener callbacks, so a load result recomposes the Box
    // and changes what is drawn under the AdView.
    var adFailed by remember { mutableStateOf(false) }
    var isAdLoaded by remember { mutableStateOf(false) }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(navySurface)
            .testTag("admob_banner"),
        contentAlignment = Alignment.Center
    ) {
        // Box stacks its children, so this fallback sits beneath the 60 dp AdView. For example,
        // with an imageUrl set, the image shows until onAdLoaded sets isAdLoaded and is still
        // shown after a failure; with no image, the placeholder appears only after a failure.
        if (adFailed || (!isAdLoaded && banner.imageUrl.isNotBlank())) {
            if (banner.imageUrl.isNotBlank()) {
                ImageBanner(banner, Modifier.fillMaxWidth())
            } else if (adFailed) {
                 BannerAdSection(modifier = Modifier.fillMaxWidth())
            }
        }
        
        // A new banner id or unit id discards the old AndroidView, destroys its AdView through
        // onRelease, and builds a fresh one.
        key(banner.id, unitId) {
            // The factory closes over unitId and the state setters, and AndroidView calls it once
            // per created view.
            val factoryFn: (Context) -> AdView = remember(unitId) {
                { ctx ->
                    val view = AdView(ctx)
                    view.setAdSize(AdSize.BANNER)
                    view.adListener = object : AdListener() {
                        override fun onAdLoaded() {
                            isAdLoaded = true
                            adFailed = false
                        }
                        override fun onAdFailedToLoad(error: LoadAdError) {
                            adFailed = true
                            Log.w("DynamicBannerAd", "AdMob onAdFailedToLoad: ${error.message}")
                        }
                    }
                    // An exception while setting the unit or loading is treated like a load
                    // failure, so the fallback branch above takes over.
                    try {
                        view.adUnitId = unitId
                        view.loadAd(AdRequest.Builder().build())
                    } catch (t: Throwable) {
                        adFailed = true
                        Log.w("DynamicBannerAd", "AdMob load failed", t)
                    }
                    view
                }
            }
            // destroy() runs when the view leaves composition; errors are swallowed so teardown
            // cannot crash the screen.
            val onReleaseFn: (AdView) -> Unit = remember {
                { adView ->
                    try { adView.destroy() } catch (_: Throwable) {}
                }
            }
            AndroidView(
                factory = factoryFn,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp),
                onRelease = onReleaseFn
            )
        }
    }
}

private fun sanitizeUrl(url: String?): String? {
    if (url.isNullOrBlank()) return url
    var cleanUrl = url.trim()
    // Only one branch applies, and replace changes every occurrence of the text anywhere in the
    // URL, including the path.
    if (cleanUrl.contains("localhost")) {
        cleanUrl = cleanUrl.replace("localhost", "10.0.2.2")
    } else if (cleanUrl.contains("127.0.0.1")) {
        cleanUrl = cleanUrl.replace("127.0.0.1", "10.0.2.2")
    }
    return cleanUrl
}

/**
 * Runs the banner's adCode as the body of a generated page in a WebView; a blank adCode composes
 * nothing.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun ScriptBanner(banner: BannerAd, modifier: Modifier) {
    val script = banner.adCode.trim()
    if (script.isBlank()) return
    
    // The trimmed adCode is inserted verbatim; the transparent body lets the navy Box background
    // show through, and the max-width rule keeps images and iframes within the slot's width.
    val html = """
        <!DOCTYPE html>
        <html>
        <head>
        <meta name="viewport" content="width=device-width, initial-scale=1.0">
        <style>
            html, body {
                background-color: transparent !important;
                color: #FFFFFF;
                margin: 0;
                padding: 0;
                text-align: center;
            }
            img, iframe {
                max-width: 100%;
                height: auto;
            }
        </style>
        </head>
        <body>
            $script
        </body>
        </html>
    """.trimIndent()

    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(navySurface) // fallback background while loading
            .testTag("script_banner"),
        contentAlignment = Alignment.TopStart
    ) {
        // A different banner id recreates the WebView and destroys the old one.
        key(banner.id) {
            // Keyed on the generated page; if WebView creation throws, the factory returns a blank
            // View, so the slot stays empty instead of crashing.
            val factoryFn: (Context) -> View = remember(html) {
                { ctx ->
                    try {
                        val wv = WebView(ctx)
                        wv.setBackgroundColor(android.graphics.Color.TRANSPARENT)
                        wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                        // JavaScript and DOM storage are enabled so the embedded ad script can run
                        // and keep state.
                        wv.settings.javaScriptEnabled = true
                        wv.settings.domStorageEnabled = true
                        wv.settings.loadWithOverviewMode = true
                        wv.settings.useWideViewPort = true
                        // Compatibility mode lets the page load some http subresources even though
                        // the page itself has an https origin.
                        wv.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                        wv.webViewClient = object : WebViewClient() {
                            // Returning false on both overloads keeps every navigation inside this
                            // WebView instead of handing it to another app.
                            override fun shouldOverrideUrlLoading(v: WebView?, req: WebResourceRequest?): Boolean = false
                            @Suppress("DEPRECATION")
                            override fun shouldOverrideUrlLoading(v: WebView?, url: String?): Boolean = false
                        }
                        // The https base URL gives the page an origin, so relative URLs and
                        // origin-dependent scripts resolve against it.
                        wv.loadDataWithBaseURL("https://localhost/", html, "text/html", "utf-8", null)
                        wv
                    } catch (t: Throwable) {
                        Log.w("DynamicBannerAd", "WebView ad failed", t)
                        View(ctx) // empty view to prevent crash
                    }
                }
            }
            // Only a real WebView is stopped and destroyed; the blank fallback View needs no
            // teardown.
            val onReleaseFn: (View) -> Unit = remember {
                { view ->
                    try {
                        if (view is WebView) {
                            view.stopLoading()
                            view.destroy()
                        }
                    } catch (_: Throwable) {}
                }
            }
            AndroidView(
                factory = factoryFn,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 50.dp, max = 320.dp),
                onRelease = onReleaseFn
            )
        }
    }
}

/**
 * Picks the unit id for an AdMob slot: the banner's own id if non-blank, otherwise the AdConfig
 * unit for the lowercased admobFormat, with any unmatched format using bannerAdUnit.
 */
private fun resolveUnit(banner: BannerAd, config: AdConfig): String? {
    // A banner-specific unit id takes precedence
    if (banner.adUnitId.isNotBlank()) return banner.adUnitId
    
    // Otherwise use the global unit configured for the format
    val globalFallback = when (banner.admobFormat.lowercase()) {
        "native" -> config.nativeAdUnit
        "rewarded" -> config.rewardedAdUnit
        "interstitial" -> config.interstitialAdUnit
        "app_open" -> config.appOpenAdUnit
        else -> config.bannerAdUnit
    }
    
    // A blank configured unit becomes null and then TEST_BANNER_UNIT, so this always returns a
    // non-blank id. For example, format "Rewarded" with an empty rewardedAdUnit yields
    // TEST_BANNER_UNIT.
    return globalFallback.ifBlank { null } ?: TEST_BANNER_UNIT
}
