package com.eltator.waiter

import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Re-injects the picker after every page load so a tapped image reports its URL.
 */
internal class WebImageSearchViewClient : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String?) {
        view.evaluateJavascript(imageSelectionScript, null)
    }
}
