/*
 * Renders an editable form for one record from the editor's field list, and writes every edit
 * straight into the caller-owned values map, keyed by field key. An optional image section comes
 * first. Each remaining field is then dispatched by its kind to a dropdown, an inventory
 * suggestion field, a toggle, a date field or a text input. Reference dropdowns merge lookup rows
 * with records kept in addedReferences. The add-category and add-counter buttons only reset a name
 * state and raise a form flag; whoever owns those states reacts to them. An error line at the end
 * prefers the local error state over serverError.
 */
package com.eltator.waiter

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

/**
 * Keeps no state of its own apart from per-field dropdown flags: every MutableState and map is
 * passed in by the caller, so setting one here is how the form signals the caller. The upload and
 * import callbacks are only checked for null in this class.
 */
internal class ManagementScreenRecordEditor(
    private val editor: Editor,
    private val onUploadImage: (suspend (ByteArray, String) -> String)?,
    private val onImportImage: (suspend (String) -> String)?,
    private val values: SnapshotStateMap<String, String>,
    private val disabled: Boolean,
    private val serverError: String,
    private val showImageSearch: MutableState<Boolean>,
    private val uploadLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val lookups: Map<String, List<JsonObject>>,
    private val addedReferences: SnapshotStateMap<String, JsonObject>,
    private val onCreateCategory: (suspend (String) -> JsonObject?)?,
    private val newCategoryName: MutableState<String>,
    private val showCategoryForm: MutableState<Boolean>,
    private val onCreateCounter: (suspend (String) -> JsonObject?)?,
    private val newCounterName: MutableState<String>,
    private val showCounterForm: MutableState<Boolean>,
    private val error: MutableState<String>,
) {
    @Composable
    fun Content() {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // The image section needs both an imageUrl field and both image callbacks. If either
            // callback is null, imageUrl is not rendered anywhere, because the loop further down
            // skips imageUrl and logoUrl.
            if (editor.fields.any { it.key == "imageUrl" }) {
                if (onUploadImage != null && onImportImage != null) {
                    // A missing key reads as an empty string, so the preview and the Remove button
                    // treat "no entry" and "" alike.
                    val imageValue = values["imageUrl"].orEmpty()
                    Text("Menu photo", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Surface(
                        modifier = Modifier.fillMaxWidth().height(180.dp),
                        shape = RoundedCornerShape(16.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
                    ) {
                        ImagePreview(imageValue)
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // This only raises showImageSearch; the caller decides what that opens and
                        // how a picked image reaches values.
                        OutlinedButton(onClick = { showImageSearch.value = true }, modifier = Modifier.weight(1f), enabled = !disabled) {
                            ChooseImageLabel()
                        }
                        OutlinedButton(onClick = { uploadLauncher.launch("image/*") }, modifier = Modifier.weight(1f), enabled = !disabled) {
                            UploadImageLabel()
                        }
                    }
                    // Remove appears only for a non-blank value, and it stores "" rather than
                    // deleting the key.
                    if (imageValue.isNotBlank()) {
                        TextButton(onClick = { values["imageUrl"] = "" }, enabled = !disabled) {
                            RemoveImageLabel()
                        }
                    }
                }
            }
            // The image keys are excluded so they never also show up as plain fields.
            editor.fields.filter { it.key !in setOf("imageUrl", "logoUrl") }.forEach { field ->
                val value = values[field.key].orEmpty()
                when (field.kind) {
                    "choice", "reference" -> {
                        // Inventory references use a suggestion field instead of the dropdown. Its
                        // onIdChange always overwrites values["unit"], even when the user chose a
                        // unit before. If the id matches no inventory row, the stock unit is empty
                        // and the unit becomes whatever recipeUnitChoices("") yields first, or "".
                        if (field.kind == "reference" && field.source == "inventory") {
                            InventorySuggestionField(
                                label = field.label,
                                selectedId = value,
                                items = lookups["inventory"].orEmpty(),
                                enabled = !disabled,
                                onIdChange = { selectedId ->
                                    values[field.key] = selectedId
                                    val stockUnit = lookups["inventory"].orEmpty()
                                        .firstOrNull { it.text("id") == selectedId }
                                        ?.text("unit")
                                    // Picking an item resets the unit to the first unit that fits its stock unit.
                                    values["unit"] = recipeUnitChoices(stockUnit.orEmpty()).firstOrNull().orEmpty()
                                },
                            )
                        } else {
                            // A choice option uses the same string as id and label. For a
                            // reference, lookup rows come before added rows, and distinctBy keeps
                            // the first row for each id. For example, lookups with id 7 plus added
                            // "categories:7" and "categories:9" yield 7 (the lookup row) and 9.
                            val optionRows = if (field.kind == "choice") {
                                field.options.map { it to it }
                            } else {
                                (lookups[field.source].orEmpty() + addedReferences.filterKeys { it.startsWith("${field.source}:") }.values)
                                    .distinctBy { it.text("id") }
                                    .map { row -> row.text("id") to row.title() }
                            }
                            // The flag is remembered at this call position inside the loop, so
                            // each dropdown field gets its own open/closed state.
                            var expanded by remember { mutableStateOf(false) }
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    field.label,
                                    style = MaterialTheme.typography.labelMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    modifier = Modifier.weight(1f),
                                )
                                // The button only clears the pending name and opens the form flag;
                                // this class never calls onCreateCategory itself.
                                if (field.source == "categories" && onCreateCategory != null) {
                                    TextButton(
                                        onClick = {
                                            newCategoryName.value = ""
                                            showCategoryForm.value = true
                                        },
                                        enabled = !disabled,
                                    ) {
                                        AddCategoryLabel()
                                    }
                                }
                                // Same pattern for counters: it resets newCounterName and raises
                                // showCounterForm, and onCreateCounter is not called here.
                                if (field.source == "counters" && onCreateCounter != null) {
                                    TextButton(
                                        onClick = {
                                            newCounterName.value = ""
                                            showCounterForm.value = true
                                        },
                                        enabled = !disabled,
                                    ) {
                                        AddCounterLabel()
                                    }
                                }
                            }
                            Box(
                                modifier = Modifier.fillMaxWidth(),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                OutlinedButton(
                                    onClick = { expanded = true },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 56.dp),
                                    enabled = !disabled,
                                    shape = RoundedCornerShape(12.dp),
                                ) {
                                    // The label is resolved from optionRows against the current
                                    // value, so a just-added reference shows its title once it
                                    // sits in addedReferences.
                                    ReferenceSelectedText(optionRows, field, value)
                                }
                                DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                                    // The menu gets the setter so that picking an option can close
                                    // the dropdown.
                                    ReferenceMenu(field, values, optionRows, expanded) {
                                        expanded = it
                                    }
                                }
                            }
                        }
                    }
                    "bool" -> {
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
                        ) {
                            // The raw string value and the map are passed down, so the toggle
                            // writes back into the same values entry.
                            BoolFieldContent(value, values, field, disabled)
                        }
                    }
                    "date" -> {
                        // The date field's output is stored exactly as it is given, with no
                        // parsing here.
                        DateFormField(
                            field = field,
                            value = value,
                            enabled = !disabled,
                            onValueChange = { values[field.key] = it },
                        )
                    }
                    "text" -> {
                        // The unit dropdown is used only when the editor title is exactly "Add
                        // ingredient". Any other editor with a unit field gets a free text box
                        // instead.
                        if (field.key == "unit" && editor.title == "Add ingredient") {
                            // Re-read on each recomposition from the current inventoryItemId, so
                            // picking a different item refreshes the choices together with the
                            // unit reset done above.
                            val inventoryUnit = lookups["inventory"].orEmpty()
                                .firstOrNull { record -> record.text("id") == values["inventoryItemId"] }
                                ?.text("unit")
                                .orEmpty()
                            val units = recipeUnitChoices(inventoryUnit)
                            var expanded by remember { mutableStateOf(false) }
                            Column(verticalArrangement = Arrangement.Top) {
                                Text(
                                    field.label,
                                    style = MaterialTheme.typography.labelMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                                    // The button is disabled when there are no unit choices for
                                    // the stock unit, so the stored unit cannot be changed here in
                                    // that case.
                                    OutlinedButton(
                                        onClick = { expanded = true },
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .heightIn(min = 56.dp),
                                        enabled = !disabled && units.isNotEmpty(),
                                        shape = RoundedCornerShape(12.dp),
                                    ) {
                                        SelectedUnitText(value)
                                    }
                                    DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                                        // Each choice writes into values under this field's key
                                        // and closes the menu through the passed setter.
                                        UnitChoicesMenu(units, values, field, expanded) { expanded = it }
                                    }
                                }
                                // The stock unit hint is shown only when the selected item has a
                                // known unit.
                                if (inventoryUnit.isNotBlank()) {
                                    Text("Stock unit: $inventoryUnit", style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        } else {
                            OutlinedTextField(
                                value = value,
                                onValueChange = { values[field.key] = it },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !disabled,
                                label = { FieldLabel(field) },
                                shape = RoundedCornerShape(12.dp),
                            )
                        }
                    }
                    else -> {
                        // Covers int, decimal, percentage, pin and any unknown kind. The keyboard
                        // type is only a hint, so non-pin kinds store whatever text arrives,
                        // including pasted non-digits.
                        OutlinedTextField(
                            value = value,
                            onValueChange = {
                                values[field.key] = if (field.kind == "pin") it.filter(Char::isDigit).take(4) else it
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !disabled,
                            label = { FieldLabel(field) },
                            supportingText = { FieldSupporting(field, editor) },
                            visualTransformation = if (field.kind == "pin") PasswordVisualTransformation() else VisualTransformation.None,
                            keyboardOptions = KeyboardOptions(
                                keyboardType = when (field.kind) {
                                    "int" -> KeyboardType.Number
                                    "decimal", "percentage" -> KeyboardType.Decimal
                                    "pin" -> KeyboardType.NumberPassword
                                    else -> KeyboardType.Text
                                }
                            ),
                            shape = RoundedCornerShape(12.dp),
                        )
                    }
                }
            }
            // The local error wins when it is non-blank; serverError shows only otherwise. When
            // both are blank, no line is drawn.
            if (error.value.isNotBlank() || serverError.isNotBlank()) {
                Text(error.value.ifBlank { serverError }, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
