package com.eltator.waiter

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

// Form sheet for creating or editing a record, with image picking, web image search,
// GS1 lookup and record find dialogs. All form state is reset when the editor changes.
@Composable
private fun RecordEditor(
    editor: Editor,
    businessesByType: Map<String, List<JsonObject>>,
    busy: Boolean,
    error: String,
    onDismiss: () -> Unit,
    onLookup: (suspend (String) -> JsonObject?)? = null,
    onFind: (suspend (String) -> JsonObject?)? = null,
    onUpload: (suspend (ByteArray, String) -> String?)? = null,
    onImageSearch: (suspend (String) -> String?)? = null,
    onSave: (JsonObject) -> Unit,
) {
    // Seeded from the record being edited, falling back to each field's initial value when blank.
    // A new editor rebuilds the map.
    val values = remember(editor) {
        mutableStateMapOf<String, String>().apply {
            editor.fields.forEach { field -> this[field.key] = text(editor.value, field.key).ifBlank { field.initial } }
        }
    }
    var notice by remember(editor) { mutableStateOf("") }
    var uploadingHero by remember(editor) { mutableStateOf(false) }
    var showLookupDialog by remember(editor) { mutableStateOf(false) }
    var lookupCode by remember(editor) { mutableStateOf("") }
    var showFindDialog by remember(editor) { mutableStateOf(false) }
    var findCode by remember(editor) { mutableStateOf("") }
    var showImageSearch by remember(editor) { mutableStateOf(false) }
    val imageLabelSelections = remember(editor) { mutableStateMapOf<String, String>() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val uploadLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        val upload = onUpload ?: return@rememberLauncherForActivityResult
        scope.launch {
            // A read error or a null stream both become null, so nothing is uploaded and only the
            // notice is shown.
            val bytes = runCatching {
                context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            }.getOrNull()
            if (bytes == null) {
                notice = "Unable to read the picked image"
                return@launch
            }
            uploadingHero = true
            // A null upload result sets the hero image to an empty string. An unknown MIME type is
            // passed as an empty string.
            values["heroImage"] = upload(bytes, context.contentResolver.getType(uri).orEmpty()).orEmpty()
            notice = "Image uploaded and set as hero image"
            uploadingHero = false
        }
    }
    // Uploads count as busy. This disables every form button and is passed to the sheet as its
    // busy state.
    val closePrompt = busy || uploadingHero
    FormSheet(
        title = editor.title,
        busy = closePrompt,
        onDismiss = onDismiss,
        fields = {
            if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            if (editor.key == "menuItems") {
                // Image buttons are shown only for menu items and stay disabled when their
                // callback is absent.
                Button({ showImageSearch = true; notice = "" }, enabled = !closePrompt && onImageSearch != null) { Icon(Icons.Default.Search, null); Text("Search food image") }
                Button({ uploadLauncher.launch("image/*"); notice = "" }, enabled = !closePrompt && onUpload != null) { Icon(Icons.Default.Add, null); Text("Pick profile image") }
            }
            if (editor.key == "stores" && onLookup != null) {
                Button({ lookupCode = ""; showLookupDialog = true; notice = "" }, enabled = !closePrompt) {
                    Icon(Icons.Default.Search, null)
                    Text("Lookup from GS1")
                }
            }
            if (onFind != null) {
                Button({ findCode = ""; showFindDialog = true; notice = "" }, enabled = !closePrompt) {
                    Icon(Icons.Default.Search, null)
                    Text("Find ${editor.title}")
                }
            }
            if (notice.isNotBlank()) Text(notice, color = MaterialTheme.colorScheme.error)
        },
        actions = {
            Button(
                onClick = {
                    notice = ""
                    val item = JsonObject().apply { editor.fields.forEach { addProperty(it.key, values[it.key].orEmpty().trim()) } }
                    onSave(item)
                },
                enabled = !closePrompt,
            ) { Text("Save") }
        },
    )
    if (showLookupDialog && onLookup != null) {
        // The dialog stays open while an upload is in progress
        val dismissDialog = { if (!uploadingHero) showLookupDialog = false }
        // Outside taps and back presses are ignored while an upload runs.
        AlertDialog(
            onDismissRequest = dismissDialog,
            confirmButton = {
                TextButton(
                    onClick = {
                        val value = lookupCode.trim()
                        val action = onLookup
                        scope.launch {
                            // A null result leaves the dialog open with no notice, so the user can
                            // edit the code and retry.
                            val result = action(value)
                            if (result != null) {
                                showLookupDialog = false
                                // Selections are cleared whenever a looked-up record replaces the
                                // fields.
                                imageLabelSelections.clear()
                                // A lookup replaces every field. Blank values fall back to the
                                // field's initial value, so earlier input is discarded.
                                editor.fields.forEach { field ->
                                    values[field.key] = text(result, field.key).ifBlank { field.initial }
                                }
                                notice = "GS1 record found"
                            }
                        }
                    },
                    enabled = !uploadingHero && lookupCode.trim().isNotBlank(),
                ) { Text("Lookup") }
            },
            dismissButton = { TextButton({ if (!uploadingHero) showLookupDialog = false }, enabled = !uploadingHero) { Text("Cancel") } },
            icon = { Icon(Icons.Default.Search, null) },
            title = { Text("Lookup from GS1") },
            text = { TextField(lookupCode, { lookupCode = it; notice = "" }, enabled = !uploadingHero, singleLine = true, label = { Text("GS1 barcode or GTIN") }) },
        )
    }
    if (showFindDialog && onFind != null) {
        // The dialog stays open while an upload is in progress
        val dismissDialog = { if (!uploadingHero) showFindDialog = false }
        AlertDialog(
            onDismissRequest = dismissDialog,
            confirmButton = {
                TextButton(
                    onClick = {
                        val value = findCode.trim()
                        val action = onFind
                        scope.launch {
                            // A null result keeps the dialog open and leaves all fields untouched.
                            val result = action(value)
                            if (result != null) {
                                showFindDialog = false
                                imageLabelSelections.clear()
                                // Snapshot the keys first because the map is written during
                                // iteration. Only non-blank found values overwrite fields, so
                                // fields the found record lacks keep what the user typed.
                                values.keys.toList().forEach { key ->
                                    text(result, key).takeIf { it.isNotBlank() }?.let { values[key] = it }
                                }
                                notice = "Record found"
                            }
                        }
                    },
                    enabled = !uploadingHero && findCode.trim().isNotBlank(),
                ) { Text("Find") }
            },
            dismissButton = { TextButton({ if (!uploadingHero) showFindDialog = false }, enabled = !uploadingHero) { Text("Cancel") } },
            title = { Text("Find record") },
            text = { TextField(findCode, { findCode = it; notice = "" }, enabled = !uploadingHero, singleLine = true, label = { Text("Record ID") }) },
        )
    }
    if (showImageSearch && onImageSearch != null) {
        // Search query example: name "Pad Thai" gives "Pad Thai food", and a blank name gives
        // "food menu item food".
        val productName = (values["name"] ?: "").ifBlank { "food menu item" } + " food"
        val dismiss = { showImageSearch = false }
        // The search dialog closes before the upload starts, so progress shows only through the
        // disabled form buttons.
        val select = { url: String ->
            showImageSearch = false
            scope.launch {
                uploadingHero = true
                // Failures are caught and shown as the notice. A null uploaded URL clears the hero
                // image rather than keeping the old one.
                runCatching { onImageSearch(url) }.fold(
                    onSuccess = { uploadedUrl ->
                        values["heroImage"] = uploadedUrl.orEmpty()
                        notice = "Image uploaded from search and set as hero image"
                    },
                    onFailure = { failure ->
                        notice = failure.message ?: "Unable to upload selected image"
                    },
                )
                // Runs after success or failure, so the form and dialogs are enabled again.
                uploadingHero = false
            }
        }
        WebImageSearchDialog(productName, dismiss, select)
    }
}
