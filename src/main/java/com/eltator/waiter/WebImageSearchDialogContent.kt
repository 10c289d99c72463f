/*
 * Builds a dialog body with a toolbar surface stacked above a full-size WebView that shows image
 * search results. The toolbar gets the dismiss callback, the query state and the search URL state.
 * The WebView is created once, with JavaScript and DOM storage on and file and content access off,
 * plus a bridge that passes selected images to onSelected. The factory stores the view in
 * browserState, which WebImageSearchBrowserDisposable later reads to destroy it. Each update loads
 * the current search URL only when it differs from the URL kept in the view's tag.
 */
package com.eltator.waiter

import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

internal class WebImageSearchDialogContent(
    private val onSelected: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val queryState: MutableState<String>,
    private val searchUrlState: MutableState<String>,
    private val browserState: MutableState<WebView?>
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Surface(
                color = MaterialTheme.colorScheme.surfaceContainer,
                shadowElevation = 2.dp
            ) {
                WebImageSearchSurfaceContent(
                    onDismiss = onDismiss,
                    queryState = queryState,
                    searchUrlState = searchUrlState
                )
            }
            AndroidView(
                factory = { context ->
                    WebView(context).apply {
                        // JavaScript must be on, or page scripts could not call the bridge added
                        // below.
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.allowFileAccess = false
                        settings.allowContentAccess = false
                        webChromeClient = WebChromeClient()
                        // This name matches the one WebImageSearchBrowserDisposable removes; page
                        // scripts reach ImageSelectionBridge through it.
                        addJavascriptInterface(ImageSelectionBridge(onSelected), "VersaImagePicker")
                        webViewClient = WebImageSearchViewClient()
                        setBrowser(browserState, this)
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { view ->
                    // The tag keeps the last loaded URL so the page reloads only when the search URL changes.
                    if (view.tag != getSearchUrl(searchUrlState)) {
                        view.tag = getSearchUrl(searchUrlState)
                        view.loadUrl(getSearchUrl(searchUrlState))
                    }
                }
            )
        }
    }
}
