/*
 * Builds the overflow menu for a menu item card. MenuItemActions owns one remembered expanded
 * flag: its icon button sets it to true, and dismissing the dropdown sets it to false.
 * MenuItemActionsItems fills the dropdown with the entries. Each entry's click goes through
 * chooseMenuItemAction, which closes the menu before running the matching callback. The delete
 * entry appears only when the item is deletable.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudUpload
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.ReceiptLong
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.MenuItemActionsItems(
    onEdit: () -> Unit,
    onChangePhoto: () -> Unit,
    onIngredients: () -> Unit,
    canDelete: Boolean,
    onDelete: () -> Unit,
    expanded: MutableState<Boolean>,
) {
    // The click lambda is remembered with onEdit as its key, so recomposition reuses it and it is
    // rebuilt only when a new onEdit arrives. The photo and ingredient entries follow the same
    // pattern.
    val editAction = remember(onEdit) { { chooseMenuItemAction(expanded, onEdit) } }
    DropdownMenuItem(
        text = { Text("Edit details") },
        leadingIcon = { Icon(Icons.Rounded.Edit, contentDescription = null) },
        onClick = editAction,
    )
    val photoAction = remember(onChangePhoto) { { chooseMenuItemAction(expanded, onChangePhoto) } }
    DropdownMenuItem(
        text = { Text("Change photo") },
        leadingIcon = { Icon(Icons.Rounded.CloudUpload, contentDescription = null) },
        onClick = photoAction,
    )
    val ingredientAction = remember(onIngredients) { { chooseMenuItemAction(expanded, onIngredients) } }
    DropdownMenuItem(
        text = { Text("Ingredients & cost") },
        leadingIcon = { Icon(Icons.Rounded.ReceiptLong, contentDescription = null) },
        onClick = ingredientAction,
    )
    // When canDelete is false, the delete entry is left out of the menu rather than shown
    // disabled. Its remembered lambda leaves the composition along with it.
    if (canDelete) {
        val deleteAction = remember(onDelete) { { chooseMenuItemAction(expanded, onDelete) } }
        DropdownMenuItem(
            text = { Text("Delete item", color = StatusRed) },
            leadingIcon = {
                Icon(
                    Icons.Rounded.DeleteOutline,
                    contentDescription = null,
                    tint = StatusRed,
                )
            },
            onClick = deleteAction,
        )
    }
}

/**
 * The "more" button of a menu item card and its menu: edit, change photo, ingredients, and delete
 * when allowed. It cannot be opened while busy.
 */
@Composable
fun MenuItemActions(
    busy: Boolean,
    deletable: Boolean,
    onEdit: () -> Unit,
    onPickImage: () -> Unit,
    onRecipe: () -> Unit,
    onDelete: () -> Unit,
) {
    // Starts closed. It is remembered, so it survives recomposition, and the same object is passed
    // to the items so each one can close the menu.
    val expanded = remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { expanded.value = true }, modifier = Modifier.size(40.dp), enabled = !busy) {
            AppIcon(AppIcons.More, contentDescription = "More")
        }
        // A tap outside the menu or a back press closes it without running any action.
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            MenuItemActionsItems(onEdit, onPickImage, onRecipe, deletable, onDelete, expanded)
        }
    }
}

/**
 * The menu is closed before the action runs. Even if the action throws or opens a dialog, the
 * dropdown is already hidden.
 */
internal fun chooseMenuItemAction(expanded: MutableState<Boolean>, action: () -> Unit) {
    expanded.value = false
    action()
}
