/*
 * Displays an external link inside the app: a bar with a back button and the link's title, then
 * either a WebView loading the link's address or a not-found message. Both the bar button and
 * system back call the same onBack callback.
 */
package com.example.top10live.ui.screens

import android.annotation.SuppressLint
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.R
import com.example.top10live.data.model.ExternalLink
import com.example.ui.theme.navyBackground
import com.example.ui.theme.navySurface
import com.example.ui.theme.pureWhite
import com.example.ui.theme.textMuted

/** Shows the chosen link's page in a WebView; back (button or system) returns to the caller. */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebLinkScreen(activeLink: ExternalLink?, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    Column(modifier = Modifier.fillMaxSize().background(navyBackground).testTag("web_link_screen")) {
        Row(
            modifier = Modifier.fillMaxWidth().background(navySurface).padding(end = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack, modifier = Modifier.testTag("btn_web_back")) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = pureWhite)
            }
            Text(
                text = activeLink?.title.orEmpty(),
                color = pureWhite,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // A missing link or a blank address shows the not-found message and creates no WebView.
        if (activeLink == null || activeLink.url.isBlank()) {
            Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.link_not_found), color = textMuted, fontSize = 14.sp)
            }
        } else {
            // The factory runs once, when the view is first created, so the address is loaded at
            // that moment; there is no update step, so a different link reaching this same
            // composition would not reload the page.
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        // Pages loaded here can run their scripts and use DOM storage.
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        // Keeps navigation inside this screen instead of handing it to a browser.
                        webViewClient = WebViewClient()
                        // Reached only when the check above found a non-blank address.
                        loadUrl(activeLink.url)
                    }
                },
                modifier = Modifier.fillMaxSize().testTag("web_link_view")
            )
        }
    }
}
