/*
 * Builds the tables screen from the current UiState: an optional takeaway button, a row of floor
 * chips and a grid of table cards, followed by the loading and error overlay. The floor chips and
 * the grid both read the caller-owned floorId state, so tapping a chip recomposes the chip
 * selection and the grid filter together. Table taps go to onSelectTable, and the takeaway button
 * goes to onTakeaway.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class TablesScreenContent(
    private val ui: UiState,
    private val vm: WaiterViewModel,
    private val onTakeaway: () -> Unit,
    private val floorId: MutableIntState,
    private val onSelectTable: (Table) -> Unit
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(Modifier.padding(padding)) {
            // Comparing with true also covers a null waiter, so the button appears only when a
            // waiter is present and has canCashier set.
            if (ui.waiter?.canCashier == true) {
                Button(
                    onClick = onTakeaway,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp).height(52.dp)
                ) { Text("Takeaway (Back office only)", color = Cream, fontWeight = FontWeight.Bold) }
            }
            LazyRow(contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)) {
                items(ui.floors) { floor ->
                    FilterChip(
                        selected = floorId.intValue == floor.id,
                        onClick = { floorId.intValue = floor.id },
                        label = { Text(floor.name, fontWeight = FontWeight.SemiBold) },
                        modifier = Modifier.padding(horizontal = 6.dp)
                    )
                }
            }
            LazyVerticalGrid(
                columns = GridCells.Adaptive(150.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(8.dp)
            ) {
                // Keying by id keeps each card's identity when the filtered list changes, and
                // table ids must be unique because Compose lazy layouts reject duplicate keys.
                items(
                    // a floor id of 0 shows the tables of every floor
                    items = ui.tables.filter { floorId.intValue == 0 || it.floorId == floorId.intValue },
                    key = { it.id }
                ) { table ->
                    TableCard(table, onSelectTable)
                }
            }
        }
        // Emitted after the Column rather than inside it, so it is not affected by the padding
        // applied to the Column.
        LoadingAndError(ui, vm)
    }
}
