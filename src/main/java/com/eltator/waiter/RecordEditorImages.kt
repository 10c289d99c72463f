/*
 * Keeps the record editor's dialog flags and text values in Compose MutableState, reached through
 * small read and set helpers, and turns a picked photo or a typed web address into an image
 * address. handlePickedImage and handlePickedSourceUrl each launch a coroutine on the caller's
 * scope that runs uploadPickedImage or fetchSourceUrl. Those helpers clear status first, write the
 * resulting address into the target state, and on failure put a message in status while letting
 * cancellation pass through. InventorySuggestionField is a search box that filters items by title
 * or barcode and reports the chosen item's id to its caller.
 */
package com.eltator.waiter

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun readRecordName(state: MutableState<String>): String = state.value

fun isRecordEditorOpen(state: MutableState<Boolean>): Boolean = state.value

fun setRecordEditorOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun isPhotoPickerOpen(state: MutableState<Boolean>): Boolean = state.value

fun setPhotoPickerOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

fun readRecordImageUrl(state: MutableState<String>): String = state.value

private fun isSourceDialogOpen(state: MutableState<Boolean>): Boolean = state.value

fun setSourceDialogOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

fun readRecordSourceUrl(state: MutableState<String>): String = state.value

private fun isUrlPromptOpen(state: MutableState<Boolean>): Boolean = state.value

fun setUrlPromptOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun handlePickedImage(
    managementPhotoUrl: (suspend (Context, Uri) -> String?)?,
    scope: CoroutineScope,
    context: Context,
    message: SnapshotStateMap<String, String>,
    status: MutableState<String?>,
    imageUrl: MutableState<String>,
    uri: Uri?,
) {
    // Nothing is launched when no image was picked or no upload callback was supplied.
    if (uri == null || managementPhotoUrl == null) return
    scope.launch {
        uploadPickedImage(
            context = context,
            uri = uri,
            upload = managementPhotoUrl,
            message = message,
            status = status,
            target = imageUrl,
        )
    }
}

private fun handlePickedSourceUrl(
    scope: CoroutineScope,
    urlPromptOpen: MutableState<Boolean>,
    onFetchManagementSourceUrl: (suspend (String) -> String?)?,
    context: Context,
    message: SnapshotStateMap<String, String>,
    status: MutableState<String?>,
    sourceUrl: MutableState<String>,
    url: String,
) {
    // The prompt is closed before the fetch starts, so it closes even if the fetch later fails or
    // is cancelled.
    urlPromptOpen.value = false
    scope.launch {
        fetchSourceUrl(
            fetch = onFetchManagementSourceUrl,
            url = url,
            context = context,
            message = message,
            status = status,
            target = sourceUrl,
        )
    }
}

/** Uploads the picked image and puts its address in target; a failure's message goes to status. */
private suspend fun uploadPickedImage(
    context: Context,
    uri: Uri,
    upload: suspend (Context, Uri) -> String?,
    message: SnapshotStateMap<String, String>,
    status: MutableState<String?>,
    target: MutableState<String>,
) {
    // Clearing status first keeps a message from an earlier attempt from showing after a new
    // attempt.
    status.value = null
    try {
        // A null result leaves target unchanged and sets no status, so it ends silently.
        upload(context, uri)?.let { target.value = it }
    } catch (cancelled: CancellationException) {
        // Rethrowing keeps coroutine cancellation working; without it the general Exception branch
        // would catch the cancellation and write a status message.
        throw cancelled
    } catch (exception: Exception) {
        status.value = exception.message ?: "The image could not be uploaded."
    }
}

/** Fetches the image at url through fetch, caches it and puts its address in target; a failure's message goes to status. */
private suspend fun fetchSourceUrl(
    fetch: (suspend (String) -> String?)?,
    url: String,
    context: Context,
    message: SnapshotStateMap<String, String>,
    status: MutableState<String?>,
    target: MutableState<String>,
) {
    status.value = null
    try {
        // A null fetch callback or a null result leaves target untouched. The image is cached
        // before target is set, so a failing download keeps the old address and reports its
        // message instead.
        fetch?.invoke(url)?.let {
            RestaurantImageCache.getOrDownload(context, it)
            target.value = it
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (exception: Exception) {
        status.value = exception.message ?: "The web image could not be imported."
    }
}

@Composable
fun InventorySuggestionField(
    label: String,
    selectedId: String,
    items: List<JsonObject>,
    enabled: Boolean,
    onIdChange: (String) -> Unit,
) {
    // Empty when no item's id equals selectedId, for example when selectedId is "".
    val selectedName = items.firstOrNull { text(it, "id") == selectedId }?.title().orEmpty()
    // remember has no key, so query takes selectedName only on first composition; a later change
    // of selectedId does not rewrite the text.
    var query by remember { mutableStateOf(selectedName) }
    var expanded by remember { mutableStateOf(false) }
    // Recomputed on every recomposition and capped at the first 12 matches in list order. A blank
    // query matches every item, since contains("") is true, but the menu stays hidden while the
    // query is blank.
    val suggestions = items.filter {
        it.title().contains(query, ignoreCase = true) ||
            text(it, "barcode").contains(query, ignoreCase = true)
    }.take(12)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Box(modifier = Modifier.fillMaxWidth()) {
            // Typing any text other than selectedName reports an empty id, so the caller drops a
            // selection whose name no longer matches the text; the menu opens only for non-blank
            // input.
            OutlinedTextField(
                value = query,
                onValueChange = {
                    query = it
                    if (it != selectedName) onIdChange("")
                    expanded = it.isNotBlank()
                },
                enabled = enabled,
                singleLine = true,
                label = { Text("Search") },
                trailingIcon = {
                    Icon(Icons.Filled.Search, contentDescription = null)
                },
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth(),
            )
            // Checking the query here as well keeps the menu closed once the text is blank, even
            // while expanded is still true.
            DropdownMenu(
                expanded = expanded && query.isNotBlank(),
                onDismissRequest = { expanded = false },
                modifier = Modifier.fillMaxWidth(0.92f),
            ) {
                // Picking an item sets the text to its title and reports its id; once the caller
                // passes that id back, selectedName equals the text, so the selection is not
                // cleared.
                suggestions.forEach { item ->
                    DropdownMenuItem(
                        text = { Text(item.title(), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        onClick = {
                            query = item.title()
                            expanded = false
                            onIdChange(text(item, "id"))
                        },
                    )
                }
            }
        }
    }
}
