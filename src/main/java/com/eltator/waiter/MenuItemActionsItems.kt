package com.eltator.waiter

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudUpload
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.ReceiptLong
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

@Composable
internal fun ColumnScope.MenuItemActionsItems(
    onEdit: () -> Unit,
    onChangePhoto: () -> Unit,
    onIngredients: () -> Unit,
    canDelete: Boolean,
    onDelete: () -> Unit,
    expanded: MutableState<Boolean>,
) {
    // Keyed on the callback, so each click lambda is reused across recompositions and rebuilt only
    // when that callback changes.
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
    // The delete entry and its remembered lambda exist only while canDelete is true. Toggling it
    // drops the lambda and makes a new one.
    if (canDelete) {
        val deleteAction = remember(onDelete) { { chooseMenuItemAction(expanded, onDelete) } }
        // Text and icon share the same red so the destructive entry reads as one unit.
        DropdownMenuItem(
            text = { Text("Delete item", color = Color(0xFFB91C1C)) },
            leadingIcon = {
                Icon(
                    Icons.Rounded.DeleteOutline,
                    contentDescription = null,
                    tint = Color(0xFFB91C1C),
                )
            },
            onClick = deleteAction,
        )
    }
}
