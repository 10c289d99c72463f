/*
 * Shows the add button's caption, switching to "Adding…" while the shared working flag is set.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.AddButtonLabel(working: MutableState<Boolean>) {
    Text(if (working.value) "Adding…" else "Add")
}
