/*
 * Draws the inside of an add button in a row: a small plus icon, a 6 dp gap, then a label chosen
 * from the shared module state, so the label follows whichever management module is selected.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("FunctionName")
private class ManagementScreenAddTableButton(
    private val module: MutableState<ManagementModule>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // The icon has no content description, so the text label alone describes the button.
        Icon(
            Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(6.dp))
        // Only a title exactly equal to "Tables" gives "Add table"; any other title, such as
        // "Menu", gives "Add new".
        Text(if (module.value.title == "Tables") "Add table" else "Add new")
    }

}
