/*
 * Builds a form dialog on a Material AlertDialog, with the caller's fields in a vertically
 * scrolling column and its actions in a row next to the dismiss button.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A titled form with scrolling content and a row of actions; it cannot be dismissed while busy.
 */
@Composable
fun FormSheet(
    title: String,
    busy: Boolean,
    onDismiss: () -> Unit,
    dismissLabel: String = "Cancel",
    content: @Composable ColumnScope.() -> Unit,
    actions: @Composable RowScope.() -> Unit,
) {
    // Busy is checked in two places because back presses and outside taps arrive through
    // onDismissRequest, while the dismiss button calls onDismiss directly. The actions row gets no
    // busy check here, so each action must disable itself.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(title) },
        text = { Column(Modifier.verticalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp), content = content) },
        confirmButton = { Row(horizontalArrangement = Arrangement.spacedBy(8.dp), content = actions) },
        dismissButton = { TextButton(onDismiss, enabled = !busy) { Text(dismissLabel) } },
    )
}
