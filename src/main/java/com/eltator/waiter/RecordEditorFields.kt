package com.eltator.waiter

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/*
 * The small pieces of the record editor's fields area (ManagementScreenRecordEditor.kt).
 */

/** The photo in the editor, or a hint while none is set. */
@Composable
internal fun ImagePreview(url: String) {
    if (url.isBlank()) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("Add a photo from the web or this device", color = MaterialTheme.colorScheme.onSurfaceVariant)
    } else CachedRestaurantImage(url, "Menu photo", Modifier.fillMaxSize())
}

@Composable
internal fun ChooseImageLabel() = Text("Search web")

@Composable
internal fun UploadImageLabel() = Text("Upload")

@Composable
internal fun RemoveImageLabel() = Text("Remove photo")

@Composable
internal fun AddCategoryLabel() = Text("Add New Category")

@Composable
internal fun AddCounterLabel() = Text("Add counter")

/** The shown name of the chosen option; a value no option has reads as unassigned. */
@Composable
internal fun ReferenceSelectedText(optionRows: List<Pair<String, String>>, field: FormField, value: String) {
    Text(optionRows.firstOrNull { it.first == value }?.second ?: "Unassigned", Modifier.fillMaxWidth())
}

/** The options of a choice or reference field; an optional reference can also be cleared. */
@Composable
internal fun ReferenceMenu(
    field: FormField,
    values: SnapshotStateMap<String, String>,
    optionRows: List<Pair<String, String>>,
    expanded: Boolean,
    onExpanded: (Boolean) -> Unit,
) {
    if (field.kind == "reference" && !field.required) {
        DropdownMenuItem(text = { Text("Unassigned") }, onClick = { values[field.key] = ""; onExpanded(false) })
    }
    optionRows.forEach { (id, name) ->
        DropdownMenuItem(text = { Text(name) }, onClick = { values[field.key] = id; onExpanded(false) })
    }
}

/** A bool field is stored as the text "true" or "false". */
@Composable
internal fun BoolFieldContent(value: String, values: SnapshotStateMap<String, String>, field: FormField, disabled: Boolean) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(field.label, Modifier.weight(1f))
        Switch(checked = value == "true", onCheckedChange = { values[field.key] = it.toString() }, enabled = !disabled)
    }
}

/**
 * A date field, typed or picked. A label that asks for HH:mm also picks the time and gives
 * "YYYY-MM-DDTHH:mm"; otherwise the pick gives "YYYY-MM-DD".
 */
@Composable
internal fun DateFormField(field: FormField, value: String, enabled: Boolean, onValueChange: (String) -> Unit) {
    val context = LocalContext.current
    val withTime = field.label.contains("HH:mm")
    val current = runCatching { LocalDateTime.parse(value) }.getOrNull()
        ?: runCatching { LocalDate.parse(value.take(10)).atStartOfDay() }.getOrDefault(LocalDate.now().atTime(LocalTime.of(19, 0)))
    val pick = {
        DatePickerDialog(context, { _, year, month, day ->
            val date = LocalDate.of(year, month + 1, day)
            if (!withTime) onValueChange(date.toString())
            else TimePickerDialog(context, { _, hour, minute -> onValueChange(date.atTime(hour, minute).toString()) }, current.hour, current.minute, true).show()
        }, current.year, current.monthValue - 1, current.dayOfMonth).show()
    }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        singleLine = true,
        label = { FieldLabel(field) },
        supportingText = { Text(if (withTime) "Choose a date and time" else "Choose a date") },
        trailingIcon = { IconButton(onClick = pick, enabled = enabled) { Icon(Icons.Default.CalendarToday, null) } },
        shape = fieldShape(),
    )
}

@Composable
internal fun SelectedUnitText(value: String) = Text(value.ifBlank { "Unit" }, Modifier.fillMaxWidth())

@Composable
internal fun UnitChoicesMenu(
    units: List<String>,
    values: SnapshotStateMap<String, String>,
    field: FormField,
    expanded: Boolean,
    onExpanded: (Boolean) -> Unit,
) {
    units.forEach { unit ->
        DropdownMenuItem(text = { Text(unit) }, onClick = { values[field.key] = unit; onExpanded(false) })
    }
}

@Composable
internal fun FieldLabel(field: FormField) = Text(field.label)

/** A PIN left blank on an update keeps the current one (a new staff member needs one); other optional fields say so. */
@Composable
internal fun FieldSupporting(field: FormField, editor: Editor) {
    if (field.kind == "pin") {
        if (editor.method == "PUT") Text("Leave blank to keep the current PIN")
    } else if (!field.required) Text("Optional")
}
