/*
 * Two composables each draw a 40 dp overflow button that opens a dropdown of row actions, keeping
 * the open flag in local state and closing the menu before calling the chosen callback. When
 * locked is true, the button is disabled and the menu cannot be opened. recordText turns a Gson
 * object into "label: value" lines, skipping a fixed set of keys and null values, and recurses
 * with indentation into arrays of objects.
 */
package com.eltator.waiter

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

/**
 * The image-oriented menu of a menu item (edit, add or replace the image, remove it, remove the item).
 */
@Composable
fun MenuItemImageActions(
    locked: Boolean,
    hasImage: Boolean,
    onEdit: () -> Unit,
    onImageAction: () -> Unit,
    onRemoveImage: () -> Unit,
    onDelete: () -> Unit,
) {
    // Remembered only for this composition; set true by the button and reset to false on dismiss
    // or after any choice.
    var expanded by remember { mutableStateOf(false) }

    Box(contentAlignment = Alignment.TopStart) {
        IconButton(
            onClick = { expanded = true },
            modifier = Modifier.size(40.dp),
            enabled = !locked,
        ) {
            AppIcon(AppIcons.More, contentDescription = "More")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Closes the menu first and then runs the action, so the menu is already hidden when
            // the callback runs.
            fun choose(action: () -> Unit) {
                expanded = false
                action()
            }

            DropdownMenuItem(text = { Text("Edit") }, onClick = { choose(onEdit) })
            // One callback serves both adding and replacing; only the label follows hasImage.
            DropdownMenuItem(text = { Text(if (hasImage) "Replace Image" else "Add Image") }, onClick = { choose(onImageAction) })
            // Shown only when hasImage is true, so an item without an image offers three entries.
            if (hasImage) {
                DropdownMenuItem(text = { Text("Remove image") }, onClick = { choose(onRemoveImage) })
            }
            DropdownMenuItem(
                text = { Text("Remove", color = StatusRed) },
                onClick = { choose(onDelete) },
            )
        }
    }
}

@Composable
fun InventoryItemActions(
    locked: Boolean,
    lowStock: Boolean,
    onEdit: () -> Unit,
    onAdjust: () -> Unit,
    onDelete: () -> Unit,
) {
    // Same open-state pattern as the image menu: true from the button, false on dismiss or pick.
    var expanded by remember { mutableStateOf(false) }

    Box(contentAlignment = Alignment.TopStart) {
        IconButton(
            onClick = { expanded = true },
            modifier = Modifier.size(40.dp),
            enabled = !locked,
        ) {
            AppIcon(AppIcons.More, contentDescription = "More")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            fun choose(action: () -> Unit) {
                expanded = false
                action()
            }

            DropdownMenuItem(text = { Text("Edit") }, onClick = { choose(onEdit) })
            // When lowStock is true, the label changes to "Adjust (Off)" and the row gets a 16%
            // alpha red background, but clicking it still calls onAdjust.
            DropdownMenuItem(
                text = { Text(if (lowStock) "Adjust (Off)" else "Adjust") },
                onClick = { choose(onAdjust) },
                modifier = Modifier.background(if (lowStock) AttentionRed.copy(alpha = 0.16f) else Color.Transparent),
            )
            DropdownMenuItem(
                text = { Text("Remove", color = StatusRed) },
                onClick = { choose(onDelete) },
            )
        }
    }
}

/**
 * For example, {"name":"Soup","id":5,"notes":null,"extras":[{"name":"Bread"}]} gives a name line,
 * then an extras line with an indented name line below it; id and the null notes are dropped.
 */
fun recordText(record: JsonObject): String {
    // Fields left out of the readable summary
    val hidden = setOf(
        "accessToken",
        "pinCode",
        "connectionString",
        "id",
        "imageUrl",
        "logoUrl",
        "frontPrinterName",
        "kitchenPrinterName",
        "kitchenPrinterNames",
    )
    // Array elements that are not objects are dropped, and a nested object gets its label with an
    // empty value. Recursion reuses the same hidden set, so nested records skip those keys too.
    return record.entrySet()
        .filterNot { (key, value) -> key in hidden || value.isJsonNull }
        .joinToString("\n") { (key, value) ->
            if (value.isJsonArray) {
                "${label(key)}:\n${value.asJsonArray.filter { it.isJsonObject }.joinToString("\n") { recordText(it.asJsonObject).prependIndent("  ") }}"
            } else {
                "${label(key)}: ${if (value.isJsonPrimitive) value.asString else ""}"
            }
        }
}
