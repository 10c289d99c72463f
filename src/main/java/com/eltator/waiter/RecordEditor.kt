package com.eltator.waiter

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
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

// Form sheet for creating or editing a record, with image picking, web image search, the
// category and counter forms, and GS1 lookup and record find dialogs when their callbacks are
// given. All form state is reset when the editor changes.
@Composable
internal fun RecordEditor(
    editor: Editor,
    lookups: Map<String, List<JsonObject>>,
    busy: Boolean,
    error: String,
    onDismiss: () -> Unit,
    onLookup: (suspend (String) -> JsonObject?)? = null,
    onFind: (suspend (String) -> JsonObject?)? = null,
    onUploadImage: (suspend (ByteArray, String) -> String)? = null,
    onImportImage: (suspend (String) -> String)? = null,
    onCreateCategory: (suspend (String) -> JsonObject)? = null,
    onCreateCounter: (suspend (String) -> JsonObject)? = null,
    onSave: (JsonObject) -> Unit,
) {
    // Seeded from the record being edited, falling back to each field's initial value when blank.
    // A new editor rebuilds the map.
    val values = remember(editor) {
        mutableStateMapOf<String, String>().apply {
            editor.fields.forEach { field -> this[field.key] = text(editor.value, field.key).ifBlank { field.initial } }
        }
    }
    // The editor's pieces share these holders: notice is the form's own message and working is
    // set while an upload, import or create runs.
    val noticeState = remember(editor) { mutableStateOf("") }
    var notice by noticeState
    val working = remember(editor) { mutableStateOf(false) }
    var isWorking by working
    var showLookupDialog by remember(editor) { mutableStateOf(false) }
    var lookupCode by remember(editor) { mutableStateOf("") }
    var showFindDialog by remember(editor) { mutableStateOf(false) }
    var findCode by remember(editor) { mutableStateOf("") }
    val showImageSearchState = remember(editor) { mutableStateOf(false) }
    var showImageSearch by showImageSearchState
    val imageLabelSelections = remember(editor) { mutableStateMapOf<String, String>() }
    // Categories and counters created here, keyed "source:id", until the lookups carry them.
    val addedReferences = remember(editor) { mutableStateMapOf<String, JsonObject>() }
    val showCategoryForm = remember(editor) { mutableStateOf(false) }
    val newCategoryName = remember(editor) { mutableStateOf("") }
    val showCounterForm = remember(editor) { mutableStateOf(false) }
    val newCounterName = remember(editor) { mutableStateOf("") }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val uploadLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        val upload = onUploadImage ?: return@rememberLauncherForActivityResult
        // Checks, optimizes and uploads the picked file, then sets imageUrl; a failure is shown
        // as the notice.
        scope.launch { uploadEditorImage(context, uri, upload, values, working, noticeState) }
    }
    // Uploads count as busy. This disables every form button and is passed to the sheet as its
    // busy state.
    val formBusy = busy || isWorking
    FormSheet(
        title = editor.title,
        busy = formBusy,
        onDismiss = onDismiss,
        content = {
            // The fields, with the photo section and the category and counter buttons; it shows
            // the notice, or else the server error.
            ManagementScreenRecordEditor(
                editor, onUploadImage, onImportImage, values, formBusy, error, showImageSearchState, uploadLauncher, lookups,
                addedReferences, onCreateCategory, newCategoryName, showCategoryForm, onCreateCounter, newCounterName, showCounterForm, noticeState,
            ).Content()
            if (onLookup != null) {
                Button({ lookupCode = ""; showLookupDialog = true; notice = "" }, enabled = !formBusy) {
                    Icon(Icons.Default.Search, null)
                    Text("Lookup from GS1")
                }
            }
            if (onFind != null) {
                Button({ findCode = ""; showFindDialog = true; notice = "" }, enabled = !formBusy) {
                    Icon(Icons.Default.Search, null)
                    Text("Find ${editor.title}")
                }
            }
        },
        // Checks every field by its kind and hands the body to onSave; a failed check is shown
        // as the notice.
        actions = { RecordSaveButton(formBusy, editor, values, noticeState, onSave) },
    )
    if (showLookupDialog && onLookup != null) {
        // The dialog stays open while an upload, import or create runs.
        val dismissDialog = { if (!isWorking) showLookupDialog = false }
        // Outside taps and back presses are ignored while that work runs.
        AlertDialog(
            onDismissRequest = dismissDialog,
            confirmButton = {
                TextButton(
                    onClick = {
                        val value = lookupCode.trim()
                        scope.launch {
                            // A null result leaves the dialog open with no notice, so the user can
                            // edit the code and retry.
                            val result = onLookup(value)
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
                    enabled = !isWorking && lookupCode.trim().isNotBlank(),
                ) { Text("Lookup") }
            },
            dismissButton = { TextButton({ if (!isWorking) showLookupDialog = false }, enabled = !isWorking) { Text("Cancel") } },
            icon = { Icon(Icons.Default.Search, null) },
            title = { Text("Lookup from GS1") },
            text = { TextField(lookupCode, { lookupCode = it; notice = "" }, enabled = !isWorking, singleLine = true, label = { Text("GS1 barcode or GTIN") }) },
        )
    }
    if (showFindDialog && onFind != null) {
        // The dialog stays open while an upload, import or create runs.
        val dismissDialog = { if (!isWorking) showFindDialog = false }
        AlertDialog(
            onDismissRequest = dismissDialog,
            confirmButton = {
                TextButton(
                    onClick = {
                        val value = findCode.trim()
                        scope.launch {
                            // A null result keeps the dialog open and leaves all fields untouched.
                            val result = onFind(value)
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
                    enabled = !isWorking && findCode.trim().isNotBlank(),
                ) { Text("Find") }
            },
            dismissButton = { TextButton({ if (!isWorking) showFindDialog = false }, enabled = !isWorking) { Text("Cancel") } },
            title = { Text("Find record") },
            text = { TextField(findCode, { findCode = it; notice = "" }, enabled = !isWorking, singleLine = true, label = { Text("Record ID") }) },
        )
    }
    if (showCategoryForm.value && onCreateCategory != null) {
        // Outside taps and back presses are ignored while the category is being created.
        AlertDialog(
            onDismissRequest = { if (!isWorking) showCategoryForm.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            addCategory(onCreateCategory, addedReferences, values, editor, working, noticeState, newCategoryName, showCategoryForm)
                        }
                    },
                    enabled = !isWorking && newCategoryName.value.isNotBlank(),
                ) { AddButtonLabel(working) }
            },
            dismissButton = { TextButton({ showCategoryForm.value = false }, enabled = !isWorking) { Text("Cancel") } },
            icon = { Icon(Icons.Default.Add, null) },
            title = { Text("Add New Category") },
            text = {
                Column {
                    Text("The new category will be selected for this menu item.")
                    TextField(newCategoryName.value, { newCategoryName.value = it; notice = "" }, enabled = !isWorking, singleLine = true, label = { Text("Category name") })
                    if (notice.isNotBlank()) Text(notice, color = MaterialTheme.colorScheme.error)
                }
            },
        )
    }
    if (showCounterForm.value && onCreateCounter != null) {
        AlertDialog(
            onDismissRequest = { if (!isWorking) showCounterForm.value = false },
            confirmButton = { CreateCounterButton(scope, working, noticeState, onCreateCounter, newCounterName, addedReferences, values, showCounterForm) },
            dismissButton = { CancelCounterFormButton(showCounterForm, working) },
            icon = { Icon(Icons.Default.Add, null) },
            title = { Text("Add counter") },
            text = {
                Column {
                    TextField(newCounterName.value, { newCounterName.value = it; notice = "" }, enabled = !isWorking, singleLine = true, label = { Text("Counter name") })
                    if (notice.isNotBlank()) Text(notice, color = MaterialTheme.colorScheme.error)
                }
            },
        )
    }
    if (showImageSearch && onImportImage != null) {
        // Search query example: name "Pad Thai" gives "Pad Thai food", and a blank name gives
        // "food menu item food".
        val productName = (values["name"] ?: "").ifBlank { "food menu item" } + " food"
        val dismiss = { showImageSearch = false }
        // The search dialog closes before the import starts, so progress shows only through the
        // disabled form buttons. Failures are caught and shown as the notice, and the old image
        // stays.
        val select: (String) -> Unit = { url ->
            showImageSearch = false
            scope.launch { importEditorImage(onImportImage, url, context, values, working, noticeState) }
        }
        WebImageSearchDialog(productName, dismiss, select)
    }
}
