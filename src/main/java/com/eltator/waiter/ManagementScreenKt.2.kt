package com.eltator.waiter

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

// Form sheet for creating or editing a record, with photo upload, web image search and the
// category and counter forms. All form state is reset when the editor changes.
@Composable
internal fun RecordEditor(
    editor: Editor,
    businessesByType: Map<String, List<JsonObject>>,
    busy: Boolean,
    error: String,
    onDismiss: () -> Unit,
    onCreateCategory: (suspend (String) -> JsonObject)? = null,
    onCreateCounter: (suspend (String) -> JsonObject)? = null,
    onUploadImage: (suspend (ByteArray, String) -> String)? = null,
    onImportImage: (suspend (String) -> String)? = null,
    onSave: (JsonObject) -> Unit,
) {
    // Seeded from the record being edited, falling back to each field's initial value when blank.
    // A new editor rebuilds the map.
    val values = remember(editor) {
        mutableStateMapOf<String, String>().apply {
            editor.fields.forEach { field -> this[field.key] = text(editor.value, field.key).ifBlank { field.initial } }
        }
    }
    val notice = remember(editor) { mutableStateOf("") }
    val working = remember(editor) { mutableStateOf(false) }
    val showCategoryForm = remember(editor) { mutableStateOf(false) }
    val newCategoryName = remember(editor) { mutableStateOf("") }
    val showCounterForm = remember(editor) { mutableStateOf(false) }
    val newCounterName = remember(editor) { mutableStateOf("") }
    val showImageSearch = remember(editor) { mutableStateOf(false) }
    val addedReferences = remember(editor) { mutableStateMapOf<String, JsonObject>() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val uploadLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        val upload = onUploadImage ?: return@rememberLauncherForActivityResult
        scope.launch { ManagementScreenRecordEditorUpload(context, uri, upload, values, working, notice) }
    }
    // Uploads and creates count as busy. This disables every form button and is passed to the
    // sheet as its busy state.
    val closePrompt = busy || working.value
    FormSheet(
        title = editor.title,
        busy = closePrompt,
        onDismiss = onDismiss,
        content = {
            ManagementScreenRecordEditor(
                editor, onUploadImage, onImportImage, values, closePrompt, error, showImageSearch, uploadLauncher, businessesByType,
                addedReferences, onCreateCategory, newCategoryName, showCategoryForm, onCreateCounter, newCounterName, showCounterForm, notice,
            ).Content()
        },
        actions = { RecordSaveButton(closePrompt, editor, values, notice, onSave) },
    )
    if (showCategoryForm.value && onCreateCategory != null) {
        // Outside taps and back presses are ignored while the category is being created.
        AlertDialog(
            onDismissRequest = { if (!working.value) showCategoryForm.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            addCategory(onCreateCategory, addedReferences, values, editor, working, notice, newCategoryName, showCategoryForm)
                        }
                    },
                    enabled = !working.value && newCategoryName.value.isNotBlank(),
                ) { AddButtonLabel(working) }
            },
            dismissButton = { TextButton({ showCategoryForm.value = false }, enabled = !working.value) { Text("Cancel") } },
            icon = { Icon(Icons.Default.Add, null) },
            title = { Text("Add New Category") },
            text = {
                Column {
                    Text("The new category will be selected for this menu item.")
                    TextField(newCategoryName.value, { newCategoryName.value = it; notice.value = "" }, enabled = !working.value, singleLine = true, label = { Text("Category name") })
                    if (notice.value.isNotBlank()) Text(notice.value, color = MaterialTheme.colorScheme.error)
                }
            },
        )
    }
    if (showCounterForm.value && onCreateCounter != null) {
        AlertDialog(
            onDismissRequest = { if (!working.value) showCounterForm.value = false },
            confirmButton = { ManagementScreenRecordEditor8(scope, working, notice, onCreateCounter, newCounterName, addedReferences, values, showCounterForm) },
            dismissButton = { ManagementScreenRecordEditor9(showCounterForm, working) },
            icon = { Icon(Icons.Default.Add, null) },
            title = { Text("Add counter") },
            text = {
                Column {
                    TextField(newCounterName.value, { newCounterName.value = it; notice.value = "" }, enabled = !working.value, singleLine = true, label = { Text("Counter name") })
                    if (notice.value.isNotBlank()) Text(notice.value, color = MaterialTheme.colorScheme.error)
                }
            },
        )
    }
    if (showImageSearch.value && onImportImage != null) {
        // Search query example: name "Pad Thai" gives "Pad Thai food", and a blank name gives
        // "food menu item food".
        val productName = (values["name"] ?: "").ifBlank { "food menu item" } + " food"
        val dismiss = { showImageSearch.value = false }
        // The search dialog closes before the import starts, so progress shows only through the
        // disabled form buttons; a failure is shown under the fields.
        val select: (String) -> Unit = { url ->
            showImageSearch.value = false
            scope.launch { importImage(onImportImage, url, context, values, working, notice) }
        }
        WebImageSearchDialog(productName, dismiss, select)
    }
}
