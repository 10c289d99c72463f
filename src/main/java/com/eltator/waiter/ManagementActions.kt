/*
 * Renders the per-record action buttons on the management screens, and each tap only writes to a
 * piece of shared MutableState rather than sending a request. The composable picks an action set
 * from the module title. Menu and Inventory hand off to their own composables. Every other module
 * gets a wrapping row whose buttons are gated by the title and by the module's editable and
 * deletable flags. Whatever observes the editor, confirmation, recipe, detail or image-target
 * state carries the action on from there.
 */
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

/**
 * The module is read from module.value on each recomposition, so switching modules changes which
 * actions the same record shows.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ManagementActions(
    record: JsonObject,
    module: MutableState<ManagementModule>,
    imageLauncher: ManagedActivityResultLauncher<String, Uri?>,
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
        MenuItemActions(
            busy = busy.value,
            deletable = module.value.deletable && canDeleteManagementRecord(module.value.title, record),
            onEdit = { editRecord(record, module, editor) },
            onPickImage = { pickImage(record, imageLauncher, imageTarget) },
            onRecipe = { openRecipe(record, recipe) },
            onDelete = { confirmDeleteRecord(record, module, confirmation) },
        )
    } else if (module.value.title == "Inventory") {
        // Low-stock items tint their Adjust entry, and stock adjustment opens through the same
        // editor state as Edit.
        InventoryItemActions(
            locked = busy.value,
            lowStock = recordFilter(module, record) == "Low stock",
            onEdit = { editRecord(record, module, editor) },
            onAdjust = { adjustStock(record, editor) },
            onDelete = { confirmDeleteRecord(record, module, confirmation) },
        )
    } else FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Details appears only for Orders, and it hands the record itself to the detail state, not
        // a copy.
        if (module.value.title == "Orders") FilledTonalButton(onClick = { showDetail(record, detail) }, enabled = !busy.value) { Text("Details") }
        // Edit needs the module to be editable and to have at least one field, because the editor
        // form is built from those fields.
        if (module.value.editable && module.value.fields.isNotEmpty()) TextButton(onClick = { editRecord(record, module, editor) }, enabled = !busy.value) { Text("Edit") }
        if (module.value.title == "Settings") TextButton(onClick = { pickImage(record, imageLauncher, imageTarget) }, enabled = !busy.value) { Text("Upload image") }
        if (module.value.title == "Reservations") TextButton(onClick = { openReservation(record, editor) }, enabled = !busy.value) { Text("Status") }
        // For Orders the button reads Cancel and is hidden once the status is Completed or
        // Cancelled. A Pending order shows Cancel, while a Completed one shows nothing. Both
        // labels stage the same DELETE.
        if (module.value.deletable && canDeleteManagementRecord(module.value.title, record) && !(module.value.title == "Orders" && text(record, "status") in listOf("Completed", "Cancelled"))) TextButton(onClick = { confirmDeleteRecord(record, module, confirmation) }, enabled = !busy.value, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)) { Text(if (module.value.title == "Orders") "Cancel" else "Delete") }
    }
}

/** Opens the module's form on a copy of the record; the singleton Settings is saved at its own path. */
internal fun editRecord(record: JsonObject, module: MutableState<ManagementModule>, editor: MutableState<Editor?>) {
    // The module is captured once, so the title, path and fields all come from the same module
    // value.
    val current = module.value
    // A singleton keeps the module path, while others append the id; for example, path "tables"
    // with id 7 gives "tables/7". The deep copy keeps form edits from changing the record shown in
    // the list.
    editor.value = Editor("Edit ${current.title.lowercase()}", if (current.singleton) current.path else "${current.path}/${text(record, "id")}", "PUT", current.fields, record.deepCopy())
}

/** Remembers which record the picked photo belongs to, then opens the picker. */
internal fun pickImage(record: JsonObject, imageLauncher: ManagedActivityResultLauncher<String, Uri?>, imageTarget: MutableState<JsonObject?>) {
    // The target is set before launching so that the picker's result can be matched to this
    // record.
    imageTarget.value = record
    imageLauncher.launch("image/*")
}

internal fun openRecipe(record: JsonObject, recipe: MutableState<JsonObject?>) {
    // Stores the record reference itself, as showDetail does.
    recipe.value = record
}

internal fun showDetail(record: JsonObject, detail: MutableState<JsonObject?>) {
    detail.value = record
}

/** Stages a DELETE of the record; for Orders this is the cancel. */
internal fun confirmDeleteRecord(record: JsonObject, module: MutableState<ManagementModule>, confirmation: MutableState<Confirmation?>) {
    // Orders are named by their id, and other records by their title().
    val message = if (module.value.title == "Orders") "Cancel order #${text(record, "id")}?" else "Delete ${record.title()}?"
    // No request is sent here, since only the confirmation with its path and DELETE method is
    // staged.
    confirmation.value = Confirmation(message, "${module.value.path}/${text(record, "id")}", "DELETE")
}

internal fun openReservation(record: JsonObject, editor: MutableState<Editor?>) {
    // The path is fixed to reservations rather than taken from the module, and the form has a
    // single status choice among four values.
    editor.value = Editor("Update status", "reservations/${text(record, "id")}/status", "PUT", listOf(choice("status", "Status", "Pending", "Confirmed", "Completed", "Cancelled")), record.deepCopy())
}

/** The counted quantity is saved on the item; saveEdit adds the quantity last loaded as expectedQuantity. */
internal fun adjustStock(record: JsonObject, editor: MutableState<Editor?>) {
    // The item path is the same one Edit uses, but the form exposes only a decimal quantity field.
    editor.value = Editor("Adjust stock", "inventory/${text(record, "id")}", "PUT", listOf(field("quantity", "Quantity", "decimal")), record.deepCopy())
}
