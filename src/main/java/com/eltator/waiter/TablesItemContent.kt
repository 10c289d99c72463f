/*
 * Renders one lazy-grid cell by looking up a Table by index and drawing its TableCard with the
 * selection callback.
 */
package com.eltator.waiter

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

private class TablesItemContent(
    private val items: List<Table>,
    private val onSelectTable: (Table) -> Unit
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val table = items[index]
        TableCard(table, onSelectTable)
    }
}
