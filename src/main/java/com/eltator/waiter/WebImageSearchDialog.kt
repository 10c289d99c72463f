package com.eltator.waiter

import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Guarded by a window flag because onPageFinished can run more than once for a page; a second
 * listener would report each tap twice. The listener uses the capture phase (true), so it sees the
 * click before the page's own handlers and can stop the navigation. currentSrc is tried first,
 * then src, then data-src for images that have no src yet.
 */
private val imageSelectionScript =
    """
    (function() {
      if (window.__versaImagePickerInstalled) return;
      window.__versaImagePickerInstalled = true;
      document.addEventListener('click', function(event) {
        var target = event.target;
        if (target && target.closest) target = target.closest('img');
        if (target && target.tagName === 'IMG') {
          var source = target.currentSrc || target.src || target.getAttribute('data-src');
          if (source) {
            event.preventDefault();
            event.stopPropagation();
            VersaImagePicker.select(source);
          }
        }
      }, true);
    })();
"""

/**
 * appendQueryParameter percent-encodes the query, so "red apple" becomes q=red%20apple.
 */
private fun googleImageUrl(query: String): String =
    Uri.parse("https://www.google.com/search")
        .buildUpon()
        .appendQueryParameter("tbm", "isch")
        .appendQueryParameter("q", query)
        .build()
        .toString()

@Composable
fun WebImageSearchDialog(
    initialQuery: String,
    onDismiss: () -> Unit,
    onSelected: (String) -> Unit,
) {
    var query by remember { mutableStateOf(initialQuery) }
    var searchUrl by remember { mutableStateOf(googleImageUrl(initialQuery)) }
    var browser by remember { mutableStateOf<WebView?>(null) }

    fun search() {
        // A blank query is ignored. Changing searchUrl makes AndroidView's update load the new
        // page only when it differs from the current URL.
        if (query.isNotBlank()) searchUrl = googleImageUrl(query.trim())
    }

    BackHandler {
        val view = browser
        // Back goes through the page history first and closes the dialog only when there is
        // nothing left to go back to.
        if (view != null && view.canGoBack()) view.goBack() else onDismiss()
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.surface,
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Default.Close, contentDescription = "Close")
                    }
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { search() }),
                        trailingIcon = {
                            IconButton(onClick = ::search) {
                                Icon(Icons.Default.Search, contentDescription = "Search the web")
                            }
                        },
                    )
                }
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { context ->
                        WebView(context).apply {
                            settings.javaScriptEnabled = true
                            // Re-inject the picker after every page load so a tapped image reports its URL.
                            webViewClient = object : WebViewClient() {
                                override fun onPageFinished(view: WebView, url: String?) {
                                    view.evaluateJavascript(imageSelectionScript, null)
                                }
                            }
                            addJavascriptInterface(
                                object {
                                    @JavascriptInterface
                                    fun select(source: String) {
                                        // Methods marked @JavascriptInterface run on a WebView
                                        // background thread, so the callback is posted to the
                                        // view's UI thread first.
                                        post { onSelected(source) }
                                    }
                                },
                                "VersaImagePicker",
                            )
                            // Kept so BackHandler and the dispose step can reach the view.
                            browser = this
                        }
                    },
                    update = { view -> if (view.url != searchUrl) view.loadUrl(searchUrl) },
                )
            }
        }
    }

    DisposableEffect(Unit) {
        onDispose {
            browser?.apply {
                stopLoading()
                removeJavascriptInterface("VersaImagePicker")
                destroy()
            }
            // Cleared so BackHandler never uses a destroyed view.
            browser = null
        }
    }
}
