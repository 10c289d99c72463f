/*
 * Releases the WebView held in shared state on dispose: it stops loading, removes the
 * "VersaImagePicker" bridge, destroys the view and then clears the state.
 */
package com.eltator.waiter

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class WebImageSearchBrowserDisposable(
    private val browserState: MutableState<WebView?>
) : DisposableEffectResult {
    override fun dispose() {
        getBrowser(browserState)?.apply {
            stopLoading()
            removeJavascriptInterface("VersaImagePicker")
            destroy()
        }
        setBrowser(browserState, null)
    }
}
