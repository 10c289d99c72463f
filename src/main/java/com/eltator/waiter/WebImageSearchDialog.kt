/*
 * Shows a full-screen dialog that loads a Google Images results page for a query and lets the user
 * pick an image by tapping it. The query, search URL and WebView are held in remembered state and
 * handed to WebImageSearchDialogContent. The back handler and the disposal effect reach the same
 * view through that state.
 */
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
import androidx.compose.runtime.MutableState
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
 * The window flag makes repeat evaluation a no-op, so listeners never stack. Capture phase (true)
 * sees the click before page handlers. currentSrc is tried first, then src, then data-src; a click
 * with none of them set goes through to the page unchanged.
 */
internal val imageSelectionScript =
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

internal fun googleImageUrl(query: String): String =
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
    // Remembered once, so a later change to initialQuery does not reset the query or URL while the
    // dialog stays shown.
    val query = remember { mutableStateOf(initialQuery) }
    val searchUrl = remember { mutableStateOf(googleImageUrl(initialQuery)) }
    val browser = remember { mutableStateOf<WebView?>(null) }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Inside the dialog, whose window takes the back press. Back goes through the page history
        // first and closes the dialog only when there is nothing left to go back to.
        BackHandler {
            val view = getBrowser(browser)
            if (view != null && view.canGoBack()) view.goBack() else onDismiss()
        }
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.surface,
        ) {
            // The call returns a composable lambda, which the trailing () invokes here.
            WebImageSearchDialogContent(onSelected, onDismiss, query, searchUrl, browser)()
        }
    }

    // Keyed on Unit, so it is set up once on entering composition, and its dispose step runs once
    // on leaving.
    DisposableEffect(Unit) { WebImageSearchBrowserDisposable(browser) }
}

internal fun getSearchUrl(state: MutableState<String>): String = state.value
internal fun getBrowser(state: MutableState<WebView?>): WebView? = state.value
/** Kept so BackHandler and the dispose step can reach the view; cleared so neither uses a destroyed one. */
internal fun setBrowser(state: MutableState<WebView?>, view: WebView?) { state.value = view }
