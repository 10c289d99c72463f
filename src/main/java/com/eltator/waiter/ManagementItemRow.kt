/*
 * Renders one order item from a Gson JsonObject as a column: a row with quantity, name and
 * subtotal, then any special instructions, then Edit and Remove buttons when canEdit is true. The
 * buttons send no request themselves; they only set the shared editor or confirmation state that
 * the caller passes in. Both buttons are disabled while busy is true.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

@Composable
internal fun ManagementItemRow(
    item: JsonObject,
    canEdit: Boolean,
    id: String,
    busy: MutableState<Boolean>,
    editor: MutableState<Editor?>,
    confirmation: MutableState<Confirmation?>
) {
    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Text("${text(item, "quantity")}x", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            Text(
                text(item, "menuItemName") + if (text(item, "isFoc") == "true") " · FOC" else "",
                Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold
            )
            Text(amount(text(item, "subtotal")), fontWeight = FontWeight.Bold)
        }
        // Blank or whitespace-only instructions produce no extra line.
        if (text(item, "specialInstructions").isNotBlank()) {
            Text(text(item, "specialInstructions"), style = MaterialTheme.typography.bodySmall)
        }
        if (canEdit) {
            Row {
                // The Editor targets the same item path as Remove, but with PUT. Quantity is an
                // "int" field and instructions are optional. It gets a deepCopy of the item, so
                // form changes do not alter the JsonObject this row displays.
                TextButton(
                    onClick = {
                        editor.value = Editor(
                            "Edit item",
                            "orders/$id/items/${text(item, "id")}",
                            "PUT",
                            listOf(
                                field("quantity", "Quantity", "int"),
                                field("specialInstructions", "Instructions", required = false)
                            ),
                            item.deepCopy()
                        )
                    },
                    enabled = !busy.value
                ) { Text("Edit") }
                // This only sets a DELETE confirmation whose prompt names the item. It uses the
                // theme's error colour to mark the action as destructive.
                TextButton(
                    onClick = {
                        confirmation.value = Confirmation(
                            "Remove ${text(item, "menuItemName")}?",
                            "orders/$id/items/${text(item, "id")}",
                            "DELETE"
                        )
                    },
                    enabled = !busy.value,
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                ) { Text("Remove") }
            }
        }
    }
}
