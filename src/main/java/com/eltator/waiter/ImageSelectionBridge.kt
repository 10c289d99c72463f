package com.eltator.waiter

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/**
 * The page's VersaImagePicker object: the injected script calls select with a tapped image's URL.
 */
internal class ImageSelectionBridge(private val onSelected: (String) -> Unit) {
    @JavascriptInterface
    fun select(source: String) {
        // Methods marked @JavascriptInterface run on a WebView background thread, so the callback
        // is posted to the UI thread first.
        Handler(Looper.getMainLooper()).post { onSelected(source) }
    }
}
