/*
 * Lays out a full-width row with a close button and a single-line search field, and keeps no state
 * of its own: typing writes each change into queryState, and both the keyboard's search key and
 * the trailing icon run the same search(), which turns the trimmed query into a URL in
 * searchUrlState. The caller owns both states and reads searchUrlState to decide what page to
 * load.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction

/**
 * The close button and the search field of the web image search.
 */
@Composable
internal fun WebImageSearchSurfaceContent(
    onDismiss: () -> Unit,
    queryState: MutableState<String>,
    searchUrlState: MutableState<String>,
) {
    // A local function, so the keyboard action and the icon reference share one path; the query is
    // trimmed before it is turned into a URL, so "  soup " searches for "soup".
    fun search() {
        // A blank query is ignored. Changing searchUrl makes AndroidView's update load the new
        // page only when it differs from the current URL.
        if (queryState.value.isNotBlank()) searchUrlState.value = googleImageUrl(queryState.value.trim())
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onDismiss) {
            Icon(Icons.Default.Close, contentDescription = "Close")
        }
        // weight(1f) gives the field all the width the close button leaves over, keeping the
        // search icon at the row's end.
        OutlinedTextField(
            value = queryState.value,
            onValueChange = { queryState.value = it },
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
}
