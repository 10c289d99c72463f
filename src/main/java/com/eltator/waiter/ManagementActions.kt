package com.eltator.waiter

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ManagementActions(
    record: JsonObject,
    module: MutableState<ManagementModule>,
    imageLauncher: ManagedActivityResultLauncher<String, Uri>,
    busy: MutableState<Boolean>,
    editor: MutableState<Editor?>,
    imageTarget: MutableState<JsonObject?>,
    recipe: MutableState<JsonObject?>,
    confirmation: MutableState<Confirmation?>,
    detail: MutableState<JsonObject?>,
) {
    // Menu and Inventory records have their own action sets; every other module
    // gets a row of buttons chosen by its title and flags.
    if (module.value.title == "Menu") {
        // Delete is offered only when the module is deletable and canDeleteManagementRecord
        // accepts this record.
        MenuItemActions(
            busy = busy.value,
            deletable = module.value.deletable && canDeleteManagementRecord(module.value.title, record),
            onEdit = { editRecord(record, module, editor) },
            onPickImage = { pickImage(record, imageLauncher, imageTarget) },
            onRecipe = { openRecipe(record, recipe) },
            onDelete = { confirmDeleteRecord(record, module, confirmation) },
        )
    } else if (module.value.title == "Inventory") {
        // Inventory's delete button depends only on the module's deletable flag, and stock
        // adjustment opens through the same editor state as Edit.
        InventoryItemActions(
            busy = busy.value,
            deletable = module.value.deletable,
            onEdit = { editRecord(record, module, editor) },
            onAdjust = { adjustStock(record, editor) },
            onDelete = { confirmDeleteRecord(record, confirmation) },
        )
    } else FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Every button here is disabled while busy is true.
        if (module.value.title == "Orders") FilledTonalButton(onClick = { showDetail(record, detail) }, enabled = !busy.value) { Text("Details") }
        // Edit appears only for editable modules that define at least one field for the editor.
        if (module.value.editable && module.value.fields.isNotEmpty()) TextButton(onClick = { editRecord(record, module, editor) }, enabled = !busy.value) { Text("Edit") }
        if (module.value.title == "Settings") TextButton(onClick = { pickImage(record, imageLauncher, imageTarget) }, enabled = !busy.value) { Text("Upload image") }
        if (module.value.title == "Reservations") TextButton(onClick = { openReservation(record, editor) }, enabled = !busy.value) { Text("Status") }
        // For Orders this button cancels instead of deletes, and it is hidden once the order's
        // status is "Completed" or "Cancelled"; in other modules it shows as Delete when the
        // module flag and canDeleteManagementRecord both allow it.
        if (module.value.deletable && canDeleteManagementRecord(module.value.title, record) && !(module.value.title == "Orders" && text(record, "status") in listOf("Completed", "Cancelled"))) TextButton(onClick = { confirmDeleteRecord(record, module, confirmation) }, enabled = !busy.value, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)) { Text(if (module.value.title == "Orders") "Cancel" else "Delete") }
    }
}
